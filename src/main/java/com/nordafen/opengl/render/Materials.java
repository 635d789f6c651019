/*
 * Turns textures into shader material uniforms. Locations are looked up by name when a program
 * links, and values are uploaded when the program is selected. Each class builds its uniform names
 * by appending a suffix to its name. A dirty flag limits glUniform calls to the first select after
 * a change or a new link. Every method is synchronized, so setters called from another thread and
 * the GL callbacks share one lock. onLink has to run before onSelect, or the uploads go to
 * location -1. BlendedTexture adds a blend-factor uniform on top of the base sampler and active
 * uniforms.
 */
package com.nordafen.opengl.render;

import static android.opengl.GLES20.*;

import com.nordafen.opengl.GLRenderer;
import com.nordafen.opengl.GLTexture;
import com.nordafen.opengl.GlHelper;
import com.nordafen.opengl.GlProgram;
import com.nordafen.opengl.GlProgram.ProgramListener;
import com.nordafen.opengl.GlResource;
import com.nordafen.util.Logger.LogTag;

/**
 * Material properties that are bound to shader uniforms
 */
public class Materials {

    public static class Texture implements GlResource, ProgramListener {
        private static final LogTag log = new LogTag("GLMaterial.Texture");

        protected boolean active = true;
        protected int activeLoc = -1;

        protected int samplerLoc = -1;

        /**
         * Starts true so the first onSelect sends the sampler and active uniforms. swapTexture,
         * setActive and onLink set it again.
         */
        protected boolean dirty = true;

        public final String name;

        protected GLTexture texture;

        public Texture(String name, GLTexture texture) {
            this.name = name;
            this.texture = texture;
        }

        /**
         * Returns the previous texture. When renderer is given and the texture actually changed,
         * the previous one has also been passed to queueAction.
         */
        public synchronized GLTexture swapTexture(GLRenderer renderer, GLTexture texture) {
            GLTexture previous = this.texture;
            this.texture = texture;
            // The new texture may sit on another unit, so the sampler uniform has to be sent again
            // at the next select.
            dirty = true;
            if (renderer != null && previous != this.texture) {
                renderer.queueAction(previous);
            }
            return previous;
        }

        @Override
        public synchronized void onDestroy(GlProgram program) {
            GlHelper.log(this, ": programDestroyedGL()");
            activeLoc = -1;
            samplerLoc = -1;
        }

        @Override
        public synchronized void onLink(GLRenderer renderer, GlProgram program) {
            GlHelper.log(this, ": programCreatedGL()");
            int programId = program.getProgramId();
            // The names are the material name plus a suffix. For a name of "diffuse" these read
            // "diffuseActive" and "diffuseSampler"; GL returns -1 for a uniform the program lacks.
            activeLoc = glGetUniformLocation(programId, name + "Active");
            samplerLoc = glGetUniformLocation(programId, name + "Sampler");
            // Uniform values belong to the program object, so a freshly linked program needs them
            // uploaded again.
            dirty = true;
        }

        public synchronized void setActive(GLRenderer renderer, boolean active) {
            this.active = active;
            dirty = true;
        }

        @Override
        public synchronized void onSelect(GLRenderer renderer, GlProgram program) {
            GlHelper.log(this, ": programSelectedGL()");
            if (texture != null) {
                // apply runs on every select, while the uniform uploads below are skipped unless
                // something changed since the last select.
                texture.apply(renderer);
                if (dirty) {
                    glUniform1i(samplerLoc, texture.getUnit());
                    glUniform1i(activeLoc, active ? 1 : 0);
                    dirty = false;
                }
            } else if (dirty) {
                glUniform1i(activeLoc, 0);
                dirty = false;
            }
        }

        public synchronized boolean hasTexture() {
            return texture != null;
        }

        /**
         * Makes it easier to dynamically adjust properties of a texture
         */
        public synchronized GLTexture getTexture() {
            return texture;
        }
    }

    public static class BlendedTexture extends Texture {

        private static final LogTag log = new LogTag("GLMaterial.BlendedTexture");

        protected float blendFactor;
        protected int blendFactorLoc = -1;

        /**
         * Kept apart from the base dirty flag, so changing the blend factor does not resend the
         * sampler and active uniforms, and a texture swap does not resend the blend factor.
         */
        protected boolean blendDirty;

        public BlendedTexture(String name, GLTexture texture) {
            super(name, texture);
            blendDirty = true;
            // Starts fully blended, so the material looks the same as a plain Texture until
            // setBlendFactor is called.
            blendFactor = 1.0f;
        }

        public synchronized float getBlendFactor() {
            return blendFactor;
        }

        @Override
        public synchronized void onDestroy(GlProgram program) {
            super.onDestroy(program);
            blendFactorLoc = -1;
        }

        /**
         * Looks up the blend factor uniform once the program is linked
         */
        @Override
        public synchronized void onLink(GLRenderer renderer, GlProgram program) {
            super.onLink(renderer, program);

            blendFactorLoc = glGetUniformLocation(program.getProgramId(), name + "BlendFactor");
            blendDirty = true;
        }

        /**
         * Use this method to dynamically change the blend factor for a given texture
         */
        public synchronized void setBlendFactor(float blendFactor) {
            this.blendFactor = blendFactor;
            this.blendDirty = true;
        }

        /**
         * Applies the texture first, then the blend factor when it changed
         */
        @Override
        public synchronized void onSelect(GLRenderer renderer, GlProgram program) {
            // The base class runs first so the texture is applied before the blend factor is
            // uploaded.
            super.onSelect(renderer, program);
            if (blendDirty) {
                glUniform1f(blendFactorLoc, blendFactor);
                blendDirty = false;
            }
        }
    }

    public static class DefaultBlendedTexture extends BlendedTexture {

        public DefaultBlendedTexture(String name, GLTexture texture) {
            super(name, texture);
        }
    }

}
