/*
 * Animates and draws a flag. A simulated grid shapes a triangle-strip mesh, and one shader program
 * draws that mesh with a point light and four blended textures: current, previous, overlay and
 * normal map. The simulation calls applyForce and update. Setters, possibly on other threads,
 * store values and raise dirty flags under this object's lock. Render holds the same lock and, in
 * order, rebuilds the view, reruns the scaled or rotated grid passes when flagged, redraws the
 * mesh, advances the two animations and issues the draw. TextureAnimation and OverlayAnimation
 * change the textures' blend factors through this renderer's fields.
 */
package com.nordafen.miwallpaper.flag;

import android.opengl.GLES20;
import com.nordafen.physics.Simulation;
import com.nordafen.opengl.GLRenderer;
import com.nordafen.opengl.GLTexture;
import com.nordafen.opengl.GlLoader;
import com.nordafen.opengl.GlProgram;
import com.nordafen.opengl.GlStateListener;
import com.nordafen.opengl.GlStateTracker;
import com.nordafen.opengl.GlTask;
import com.nordafen.opengl.TextTexture;
import com.nordafen.opengl.render.GLGeometry;
import com.nordafen.opengl.render.Materials;
import com.nordafen.opengl.render.PointLight;
import com.nordafen.opengl.render.Projection;
import com.nordafen.opengl.utils.Camera;
import com.nordafen.util.Logger;

/**
 * Draws the flag mesh with one shader program. Setters raise dirty flags under this object's lock,
 * and render applies them on the next frame, so state can change from other threads between
 * draws.
 */
public class FlagWallpaperRenderer extends GlStateTracker
        implements Simulation.Updater, GlStateListener
{
    private static final Logger.LogTag LOG = new Logger.LogTag("Flag");

    /**
     * Replaced on every configure call, and null only until the constructor's configure call has
     * run.
     */
    protected FlagGrid grid;
    protected Projection camera = new Projection();
    protected FlagModel model = new FlagModel();
    /**
     * Starts true so the first render builds the view from the real surface size.
     */
    private boolean orientationDirty = true;

    /**
     * Field initializers run in declaration order, so this must stay above mesh, which reads it.
     */
    protected int gridSize = 3;

    protected GLGeometry.TriangleStrip mesh =
            new GLGeometry.TriangleStrip("mesh", gridSize, 3, true);

    protected PointLight light = new PointLight("light", 0, 0, 250, 0.1f, 0.1f, 0.1f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f);

    /**
     * Current and previous are the two sides of TextureAnimation's cross-fade, and previous holds
     * the outgoing texture.
     */
    protected Materials.BlendedTexture currentTexture = new Materials.BlendedTexture("textureCurrent", null);
    protected Materials.BlendedTexture previousTexture = new Materials.BlendedTexture("texturePrevious", null);

    /**
     * Every swap, including those made by OverlayAnimation, marks the overlay pass for the next
     * frame, and the texture also carries the extra boost uniform of BoostedTexture.
     */
    protected BoostedTexture overlayTexture = new BoostedTexture("textureOverlay", null)
    {
        @Override
        public GLTexture swapTexture(GLRenderer renderer, GLTexture newTexture)
        {
            GLTexture texture = super.swapTexture(renderer, newTexture);
            // The lock is on the outer renderer because render reads and clears overlayDirty
            // under that lock. The flag is raised only after the swap, so the next frame sees the
            // new texture.
            synchronized(FlagWallpaperRenderer.this)
            {
                overlayDirty = true;
            }
            return texture;
        }
    };

    /**
     * Swaps raise normalMapDirty so the next render rescales the grid to the new texture's size.
     */
    protected Materials.DefaultBlendedTexture normalMapTexture = new Materials.DefaultBlendedTexture("normalMap", null)
    {
        @Override
        public GLTexture swapTexture(GLRenderer renderer, GLTexture newTexture)
        {
            GLTexture texture = super.swapTexture(renderer, newTexture);
            synchronized(FlagWallpaperRenderer.this)
            {
                normalMapDirty = true;
            }
            return texture;
        }
    };
    /**
     * Read only by the drawScaled pass and changed through setStretch.
     */
    private float stretchX = 1;
    private float stretchY = 1;
    private boolean normalMapDirty = true;
    /**
     * Read only by the drawRotated pass and changed through setOverlayOffset.
     */
    private float overlayOffsetX = 0;
    private float overlayOffsetY = 0;
    protected boolean overlayDirty = true;

    /**
     * Both animations get 500 ms and hold this renderer so they can write the blend factors of its
     * texture fields.
     */
    private TextureAnimation textureAnimation = new TextureAnimation(this, 500);
    private OverlayAnimation overlayAnimation = new OverlayAnimation(this, 500);
    /**
     * Picks both the view's up vector and the rotation passed to drawRotated.
     */
    private Rotation rotation = Rotation.ROT_0;

    protected FlagShaderProgram meshVisible = new FlagShaderProgram(false);

    /**
     * Registers the camera, the mesh, all four textures and the light with the one program, and
     * then builds the first grid.
     */
    public FlagWallpaperRenderer(
            Mode mode,
            float weight,
            float minX,
            float minY,
            float maxX,
            float maxY,
            int cols, int rows,
            int meshCols, int meshRows)
    {
        meshVisible.addElement(camera);
        meshVisible.addElement(mesh);
        meshVisible.addElement(currentTexture);
        meshVisible.addElement(previousTexture);
        meshVisible.addElement(overlayTexture);
        meshVisible.addElement(normalMapTexture);
        meshVisible.addElement(light);
        // configure runs last because it creates grid, which applyForce, update and render
        // dereference.
        configure(mode, weight, minX, minY, maxX, maxY, cols, rows, meshCols, meshRows);
    }

    /**
     * Called only from render while the lock is held, so the write to overlayDirty at the end is
     * covered by that lock. The overlay pass has to rerun because the rotation may have changed.
     */
    private void configureView(GLRenderer glRenderer)
    {
        camera.setProjection(Projection.ProjectionType.PERSPECTIVE, 250f, 62.5f, 1000f, 55.0f, false);
        // The up vector depends on both surface aspect and rotation. A square surface takes the
        // portrait table; the landscape one is the portrait one a quarter turn on, so each step
        // turns the flag the same way in both.
        if (glRenderer.getSurfaceWidth() > glRenderer.getSurfaceHeight())
        {
            switch (rotation)
            {
                case ROT_0:
                    model.setUpVector(-1.f, 0.f, 0.f);
                    break;
                case ROT_90:
                    model.setUpVector(0.f, -1.f, 0.f);
                    break;
                case ROT_180:
                    model.setUpVector(1.f, 0.f, 0.f);
                    break;
                case ROT_270:
                    model.setUpVector(0.f, 1.f, 0.f);
                    break;
            }
        } else
        {
            switch (rotation)
            {
                case ROT_0:
                    model.setUpVector(0.f, 1.f, 0.f);
                    break;
                case ROT_90:
                    model.setUpVector(-1.f, 0.f, 0.f);
                    break;
                case ROT_180:
                    model.setUpVector(0.f, -1.f, 0.f);
                    break;
                case ROT_270:
                    model.setUpVector(1.f, 0.f, 0.f);
                    break;
            }
        }
        model.applyLookAt(camera);
        overlayDirty = true;
    }

    public void applyForce(float x, float y, float z)
    {
        grid.applyForce(x, y, z);
    }

    /**
     * The Simulation calls this each step with dt and its square, and the grid does all the
     * stepping.
     */
    @Override
    public void update(Simulation sim, float dt, float dtSquared)
    {
        grid.update(sim, dt, dtSquared);
    }

    /**
     * Every Mode value builds a SimpleFlag, and the previous grid is passed to it.
     */
    public synchronized void configure(Mode mode,
                          float weight,
                          float minX,
                          float minY,
                          float maxX,
                          float maxY,
                          int cols, int rows,
                          int meshCols, int meshRows)
    {
        // every mode uses the same flag implementation
        switch (mode)
        {
            // Because of the default-only switch, SIMPLE and BEZIER give the same result. On the
            // first call, from the constructor, the grid passed on is null.
            default:
                grid = new SimpleFlag(
                        weight,
                        minX,
                        minY,
                        maxX,
                        maxY,
                        cols,
                        rows,
                        mesh.stride,
                        grid);
                break;
        }

        // generateGrid runs before grid.draw, so the draw targets the mesh at its new meshCols by
        // meshRows size.
        mesh.generateGrid(meshCols, meshRows);
        grid.draw(mesh);
        // Both flags are raised so the next render redoes the scaled and rotated passes for the
        // new flag.
        normalMapDirty = true;
        overlayDirty = true;
    }


    @Override
    public synchronized void select(GLRenderer glRenderer)
    {
        // The view is rebuilt on the next render so it matches the surface size at that time.
        orientationDirty = true;
    }

    /**
     * A blend factor of 0 or less also deactivates the element. For example, 0 turns the normal
     * map off, while 0.3 keeps it active at weight 0.3.
     */
    public void updateNormalMap(GLRenderer glRenderer, float blendFactor)
    {
        normalMapTexture.setBlendFactor(blendFactor);
        normalMapTexture.setActive(glRenderer, blendFactor > 0);
    }

    /**
     * Only stores the values. The grid is rescaled on the next render, and only if a normal map is
     * set.
     */
    public synchronized void setStretch(GLRenderer glRenderer, float stretchX, float stretchY)
    {
        this.stretchX = stretchX;
        this.stretchY = stretchY;
        normalMapDirty = true;
    }

    /**
     * Writes straight into the light element, with no lock and no dirty flag.
     */
    public void setLight(
            GLRenderer glRenderer,
            float ambientR,
            float ambientG,
            float ambientB,
            float diffuseR,
            float diffuseG,
            float diffuseB,
            float specularR,
            float specularG,
            float specularB)
    {
        light.setAmbient(ambientR, ambientG, ambientB);
        light.setDiffuse(diffuseR, diffuseG, diffuseB);
        light.setSpecular(specularR, specularG, specularB);
    }

    /**
     * Runs once per frame under the lock, so changes made by the locked setters land between
     * frames.
     */
    @Override
    public synchronized void render(GLRenderer glRenderer, int value)
    {
        if (orientationDirty)
        {
            configureView(glRenderer);
            orientationDirty = false;
        }

        // The flag is cleared even when no texture is set, so the pass waits until a later swap or
        // setter raises the flag again.
        if (normalMapDirty)
        {
            GLTexture texture = normalMapTexture.getTexture();
            if (texture != null)
            {
                // Sizes are floored to whole pixels, so 511.7 becomes 511.
                int textureWidth = (int) Math.floor(texture.getWidth(glRenderer));
                int textureHeight = (int) Math.floor(texture.getHeight(glRenderer));
                grid.drawScaled(mesh, glRenderer, textureWidth, textureHeight, stretchX, stretchY);
            }
            normalMapDirty = false;
        }

        if (overlayDirty)
        {
            // The cast requires every overlay texture to be a TextTexture; any other type throws
            // ClassCastException here.
            TextTexture texture = (TextTexture) overlayTexture.getTexture();
            if (texture != null)
            {
                // Dividing by scale gives the unscaled size. For example, a 512-wide texture at
                // scale 2 gives 256.
                int textureWidth = (int) Math.floor(texture.getWidth(glRenderer) / texture.scale);
                int textureHeight = (int) Math.floor(texture.getHeight(glRenderer) / texture.scale);
                grid.drawRotated(mesh, glRenderer, overlayOffsetX, overlayOffsetY, textureWidth, textureHeight, rotation);
            }
            overlayDirty = false;
        }

        grid.drawMesh(mesh, glRenderer);

        textureAnimation.update(glRenderer);
        overlayAnimation.update(glRenderer);

        // The draw is skipped while the program is unlinked, but the grid and animation steps
        // above still run that frame.
        meshVisible.apply(glRenderer);
        if (meshVisible.isLinked())
        {
            mesh.render(glRenderer, value);
        }
    }

    /**
     * The overlay pass reruns as well, because configureView raises overlayDirty.
     */
    public synchronized void setRotation(GLRenderer glRenderer, Rotation newRotation)
    {
        this.rotation = newRotation;
        orientationDirty = true;
    }

    /**
     * The overridden swapTexture raises normalMapDirty, and taking the same monitor again inside
     * it is allowed because Java locks are reentrant.
     */
    public synchronized void setNormalMap(GLRenderer glRenderer, GLTexture texture)
    {
        normalMapTexture.swapTexture(glRenderer, texture);
    }

    /**
     * A non-null texture starts its transition only after its load task reports loaded, while null
     * fades out at once. The load callback runs later, outside this lock, and transitionTo takes
     * its own lock.
     */
    public synchronized void setOverlay(GLRenderer renderer, final GLTexture texture, OverlayAnimation.Callback callback)
    {
        if (texture != null)
        {
            renderer.queuePipelineTask(texture, new GlLoader.LoadCallback()
            {
                @Override
                public void onLoaded(GlTask task)
                {
                    overlayAnimation.transitionTo(renderer, texture, callback);
                }
            });
        }
        else
        {
            overlayAnimation.transitionTo(renderer, null, callback);
        }
    }

    /**
     * Not synchronized here, because TextureAnimation locks itself.
     */
    public void setTexture(GLRenderer renderer, GLTexture texture, TextureAnimation.Callback callback)
    {
        textureAnimation.start(renderer, texture, callback);
    }

    public boolean isTextureIdle()
    {
        return textureAnimation.isIdle();
    }

    public synchronized void setOverlayOffset(GLRenderer glRenderer, float x, float y)
    {
        overlayOffsetX = x;
        overlayOffsetY = y;
        overlayDirty = true;
    }

    /**
     * Unlike setOverlay, this switches without a fade, or replaces the texture waiting behind a
     * running fade-out.
     */
    public synchronized void setOverlayTexture(GLRenderer renderer, GLTexture texture)
    {
        overlayDirty = true;
        overlayAnimation.setTexture(renderer, texture);
    }

    public boolean isOverlayAnimating()
    {
        return overlayAnimation.isAnimating();
    }

    public boolean isOverlayIdle()
    {
        return overlayAnimation.isIdle();
    }

    /**
     * Right after setTexture this already returns the new texture, even though the fade has not
     * finished.
     */
    public GLTexture getCurrentTexture()
    {
        return currentTexture.getTexture();
    }

    /**
     * Holds the viewer distance and up vector and turns them into a look-at on the projection.
     */
    protected static class FlagModel
    {
        protected Camera geometry = new Camera();
        protected float distance = 250.0f; // distance from camera (Z coordinate of observer)
        // up direction of the view
        protected float upX = 0.0f;
        protected float upY = 1.0f;
        protected float upZ = 0.0f;

        public void setUpVector(float x, float y, float z)
        {
            upX = x;
            upY = y;
            upZ = z;
        }

        public void applyLookAt(Projection camera)
        {
            // The camera sits at (0, 0, distance) looking at the origin, with the up vector from
            // setUpVector.
            geometry.applyLookAt(camera, 0, 0, distance, 0, 0, 0, upX, upY, upZ);
        }
    }

    public enum Rotation
    {
        ROT_0(0), ROT_90(90), ROT_180(180), ROT_270(270);

        public final int degrees;

        Rotation(int degrees)
        {
            this.degrees = degrees;
        }

        /**
         * Values other than the four quarter turns fall back to ROT_0, for example 45 or -90.
         */
        public static Rotation fromDegrees(int degrees)
        {
            switch(degrees)
            {
                case 0:
                    return ROT_0;
                case 90:
                    return ROT_90;
                case 180:
                    return ROT_180;
                case 270:
                    return ROT_270;

                default:
                    return ROT_0;
            }
        }

        public static Rotation next(Rotation current)
        {
            // The modulo wraps around, so ROT_270 gives 360 % 360 = 0, which is ROT_0.
            return fromDegrees((current.degrees + 90) % 360);
        }

        public static Rotation previous(Rotation current)
        {
            // Adding 270 steps back a quarter turn without going negative, so ROT_0 gives 270,
            // which is ROT_270.
            return fromDegrees((current.degrees + 270) % 360);
        }
    }

    /**
     * Adds a float uniform named after the texture plus "BoostFactor", uploaded on select only
     * after it changes or after a relink.
     */
    protected static class BoostedTexture extends Materials.BlendedTexture
    {
        /**
         * Stays -1 while no program is linked, and GL ignores glUniform1f at location -1.
         */
        protected int boostLocation = -1;
        protected float boostFactor = 1.0f;
        protected boolean boostDirty = true;

        public BoostedTexture(String name, GLTexture texture)
        {
            super(name, texture);
        }

        public synchronized void setBoostFactor(float factor)
        {
            boostFactor = factor;
            boostDirty = true;
        }

        @Override
        public synchronized void onDestroy(GlProgram glProgram)
        {
            super.onDestroy(glProgram);
            boostLocation = -1;
        }

        @Override
        public synchronized void onLink(GLRenderer glRenderer, GlProgram glProgram)
        {
            super.onLink(glRenderer, glProgram);
            // A newly linked program starts with default uniform values, so raising boostDirty
            // makes the next select upload the factor again.
            boostLocation = GLES20.glGetUniformLocation(glProgram.getProgramId(), name + "BoostFactor");
            boostDirty = true;
        }

        @Override
        public synchronized void onSelect(GLRenderer glRenderer, GlProgram glProgram)
        {
            super.onSelect(glRenderer, glProgram);
            if (boostDirty)
            {
                GLES20.glUniform1f(boostLocation, boostFactor);
                boostDirty = false;
            }
        }
    }

    public enum Mode
    {
        SIMPLE,
        BEZIER
    }
}
