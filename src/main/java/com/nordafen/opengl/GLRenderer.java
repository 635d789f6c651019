/*
 * Owns the EGL context for a surface and draws each frame through a list of stages, framed by pre-
 * and post-render callbacks, optionally via a scaled offscreen framebuffer. The surface callbacks
 * create or release EGL and the loader, keep the size under sizeLock, and onSurfaceLost bumps
 * resetCount. onDrawFrame binds the context and draws and swaps only when the surface is ready and
 * a redraw is forced or requested. GL objects handed to queueAction are reset at the start of the
 * next rendered frame or in flushActions. Stages and callbacks added from other threads wait in
 * pending lists until a drawn frame flushes them.
 */
package com.nordafen.opengl;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.EGLExt;
import android.opengl.GLES20;
import android.view.SurfaceHolder;

import com.nordafen.opengl.Resources2.Shaders;
import com.nordafen.util.AppUtils;
import com.nordafen.util.Logger.LogTag;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import static android.opengl.GLES20.*;

public class GLRenderer {

    public final Context context;
    public final boolean offscreen;

    private static final LogTag logger = new LogTag( "GLRenderer" );

    /**
     * Refreshed from AppUtils on every surface change.
     */
    private AtomicLong frameIntervalNanos = new AtomicLong();

    /**
     * Counts surface losses; it is read and written only under the instance lock.
     */
    private int resetCount = 0;

    /**
     * Holds the start time passed to the latest onDrawFrame, not a duration.
     */
    private AtomicLong drawTimeNanos = new AtomicLong();

    private RenderStageList stageList = new RenderStageList();
    private RenderCallbackList preCallbacks = new RenderCallbackList();
    private RenderCallbackList postCallbacks = new RenderCallbackList();

    private EglCore eglHelper;

    private GlLoader pipeline;

    /**
     * Six x,y pairs (12 floats) spanning clip space from -1 to 1; uploaded into the framebuffer
     * pass's vertex buffer.
     */
    private static float[] quadVertices =
            { -1.0f, -1.0f,
              -1.0f,  1.0f,
               1.0f, -1.0f,
              -1.0f,  1.0f,
               1.0f, -1.0f,
               1.0f,  1.0f };

    /**
     * pendingActions is guarded by its own monitor. runningActions is touched only in
     * runPendingActions, whose callers hold the renderer lock.
     */
    private List<GlStateTracker> pendingActions = new ArrayList<>();
    private List<GlStateTracker> runningActions = new ArrayList<>();

    /**
     * Mirrors whether pendingActions holds anything, so runPendingActions can skip the copy; it is
     * guarded by the pendingActions monitor.
     */
    private boolean hasPendingActions = false;
    private boolean surfaceReady = false;

    /**
     * Guards surfaceReady, surfaceWidth and surfaceHeight; FramebufferPass.render also takes it to
     * read the size.
     */
    private Object sizeLock = new Object();
    private int surfaceWidth = 0;
    private int surfaceHeight = 0;

    /**
     * depthEnabled follows the depth bits of the EGL config that succeeded; nothing in this class
     * sets stencilEnabled to true.
     */
    private boolean depthEnabled = false;
    private boolean stencilEnabled = false;

    /**
     * Set only by onSurfaceChanged and cleared when a frame is drawn, so without forceRedraw only
     * the first frame after a surface change is rendered.
     */
    private boolean redrawRequested = false;

    /**
     * Volatile because setFboScale may run on any thread while renderFrame reads both fields. A
     * scale of 0 or less means no offscreen pass, and fboDirty starts true so the first ready
     * frame looks at the scale.
     */
    private volatile float fboScale = 0.0f;
    private volatile boolean fboDirty = true;

    /**
     * Compared by identity in setBufferOwnerIfChanged.
     */
    private Object bufferOwner = null;

    private FramebufferPass fbo = null;

    /**
     * Forces the blend, cull and depth state to be set on the first frame after EGL is created.
     */
    private boolean glStateDirty = true;

    public GLRenderer( Context context, boolean offscreen ) {
        this.context = context;
        this.offscreen = offscreen;
    }

    private void presentFrame( long presentationTimeNanos ) {
        if ( isSurfaceReady() ) {
            // Zero or negative means no presentation timestamp is attached to the frame; a
            // timestamp applies to the next swap, so it is set first.
            if ( presentationTimeNanos > 0 )
                EGLExt.eglPresentationTimeANDROID( eglHelper.getDisplay(), eglHelper.getSurface(), presentationTimeNanos );
            eglHelper.swapBuffers();
        }
    }

    /**
     * Each pass builds a fresh EglCore, because tryEglConfig sets the field to null when every
     * attempt fails. If both depth settings fail, eglHelper stays null and onSurfaceChanged never
     * marks the surface ready, though the loader is still started.
     */
    private void initEgl( SurfaceHolder surfaceHolder, int pixelFormat, boolean preserveBuffer ) {
        assert eglHelper == null;
        // Tries 8 depth bits, then 0; the next value, -8, ends the loop.
        for ( int depthBits = 8; depthBits >= 0; depthBits -= 8 ) {
            eglHelper = new EglCore();
            tryEglConfig( surfaceHolder, pixelFormat, preserveBuffer, depthBits );
            if ( eglHelper != null )
                break;
        }
        pipeline = new GlLoader();
        pipeline.start( this );
        glStateDirty = true;
    }

    // Tries progressively simpler EGL configurations; leaves eglHelper null if none works.
    private void tryEglConfig( SurfaceHolder surfaceHolder, int pixelFormat, boolean preserveBuffer, int depthBits ) {
        // The first two attempts keep the requested pixel format and differ only in the sixth
        // argument (2, then 0). The last two force RGBA_8888, then RGB_888.
        if ( !eglHelper.initialize( 2, surfaceHolder, pixelFormat, depthBits, 0, 2, preserveBuffer ) )
            if ( !eglHelper.initialize( 2, surfaceHolder, pixelFormat, depthBits, 0, 0, preserveBuffer ) )
                if ( !eglHelper.initialize( 2, surfaceHolder, PixelFormat.RGBA_8888, depthBits, 0, 0, preserveBuffer ) )
                    if ( !eglHelper.initialize( 2, surfaceHolder, PixelFormat.RGB_888, depthBits, 0, 0, preserveBuffer ) ) {
                        eglHelper = null;
                        return;
                    }
        // Reached only when some attempt succeeded.
        depthEnabled = depthBits > 0;
        stencilEnabled = false;
    }

    /**
     * Both fields are set to null, so the assert in initEgl holds and the null check in
     * onSurfaceChanged rebuilds them on the next surface change.
     */
    private void releaseResources() {
        if ( pipeline != null ) {
            pipeline.stop();
            pipeline = null;
        }
        if ( eglHelper != null ) {
            eglHelper.release();
            eglHelper = null;
        }
    }

    /**
     * Queued resets run even when the surface is not ready. The steps after that run in order:
     * framebuffer rebuild, viewport, GL state, pre-callbacks, clear, stages, composite,
     * post-callbacks.
     */
    private void renderFrame() {
        runPendingActions();
        if ( isSurfaceReady() ) {
            // The old pass is queued so its GL objects are deleted by reset at a later frame or
            // flushActions; queueAction ignores null when no pass existed.
            // The flag is cleared before the scale is read, so a scale set meanwhile marks it again.
            if ( fboDirty ) {
                fboDirty = false;
                queueAction( fbo );
                fbo = null;
                if ( fboScale > 0.0f )
                    fbo = new FramebufferPass( fboScale );
            }
            if ( fbo != null ) {
                // The viewport then matches the offscreen texture; for example, a 1080 by 1920
                // surface at scale 0.5 gives 540 by 960.
                fbo.apply( this );
                glViewport( 0, 0, fbo.fboWidth, fbo.fboHeight );
            } else {
                synchronized ( sizeLock ) {
                    glViewport( 0, 0, surfaceWidth, surfaceHeight );
                }
            }
            // FramebufferPass.render turns depth testing and depth writes off while compositing,
            // so with a pass this state is restored every frame.
            if ( glStateDirty || fbo != null ) {
                glStateDirty = false;
                glEnable( GL_BLEND );
                glBlendFunc( GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA );
                glEnable( GL_CULL_FACE );
                glCullFace( GL_FRONT );
                // Clears to transparent black, so the alpha blending has a zero-alpha background.
                glClearColor( 0.0f, 0.0f, 0.0f, 0.0f );
                if ( depthEnabled ) {
                    glEnable( GL_DEPTH_TEST );
                    glDepthMask( true );
                } else {
                    glDisable( GL_DEPTH_TEST );
                    glDepthMask( false );
                }
            }
            // Flushed before they are invoked, so callbacks added since the last frame run in this
            // one. They run before the clear.
            preCallbacks.flush();
            preCallbacks.invokeCallbacks();
            // The depth bit is included only when the chosen config has depth; the stencil bit is
            // never included.
            glClear( GL_COLOR_BUFFER_BIT |
                     ( depthEnabled ? GL_DEPTH_BUFFER_BIT : 0 ) |
                     ( stencilEnabled ? GL_STENCIL_BUFFER_BIT : 0 ) );
            // flush calls select on newly added stages before they join the drawn list, so each
            // stage is selected before its first render.
            stageList.flush();
            stageList.drawStages();
            if ( fbo != null )
                fbo.render( this, 0 );
            postCallbacks.flush();
            postCallbacks.invokeCallbacks();
        }
    }


    private void runPendingActions() {
        // The lists are swapped under the lock, and resets run outside it, so queueAction on other
        // threads does not wait behind GL calls.
        synchronized ( pendingActions ) {
            if ( hasPendingActions ) {
                hasPendingActions = false;
                runningActions.addAll( pendingActions );
                pendingActions.clear();
            }
        }
        if ( !runningActions.isEmpty() ) {
            final int n = runningActions.size();
            // A duplicate entry gets reset once per entry.
            for ( int i = 0; i < n; ++i )
                runningActions.get( i ).reset();
            runningActions.clear();
        }
    }

    public long getDrawTimeMillis() {
        // Integer division truncates; for example, 2,500,999,999 ns gives 2500 ms.
        return drawTimeNanos.get() / 1000 / 1000;
    }


    public void setFboScale( float scale ) {
        // The scale is written before the flag is set. Setting the same scale again still rebuilds
        // the pass on the next frame, and 0 or less removes it.
        fboScale = scale;
        fboDirty = true;
    }

    public synchronized void onPause() {
    }

    public synchronized void onSurfaceLost( SurfaceHolder holder ) {
        // Also drops queued actions without resetting them. Stages, callbacks and EGL are left
        // alone here.
        ++resetCount;
        synchronized ( pendingActions ) {
            pendingActions.clear();
            hasPendingActions = false;
        }
    }

    /**
     * EGL is created only when none exists, that is on the first change or after
     * onSurfaceDestroyed. Later calls just update the size.
     */
    public synchronized void onSurfaceChanged( SurfaceHolder surfaceHolder, int format, int width, int height ) {
        // getFrameIntervalNanos returns this value.
        frameIntervalNanos.set( AppUtils.getFrameIntervalNanos( context ) );
        if ( eglHelper == null )
            initEgl( surfaceHolder, format, offscreen );
        synchronized ( sizeLock ) {
            surfaceWidth = width;
            surfaceHeight = height;
            // Ready needs EGL and a positive size; for example, 0 by 1920 leaves it false.
            surfaceReady = eglHelper != null && width > 0 && height > 0;
        }
        // Re-selects only the stages already in the drawn list; pending ones are selected when
        // they are flushed.
        stageList.initStages();
        redrawRequested = true;
    }

    public void queueAction( GlStateTracker action ) {
        // Null is ignored, which lets renderFrame hand over a possibly absent pass.
        if ( action != null ) {
            synchronized ( pendingActions ) {
                pendingActions.add( action );
                hasPendingActions = true;
            }
        }
    }

    public void addStage( GlStateListener stage ) {
        // The stage takes effect at the next frame that reaches renderFrame with the surface
        // ready.
        stageList.enqueue( stage );
    }

    public void addCallback( RenderCallback callback, boolean pre ) {
        ( pre ? preCallbacks : postCallbacks ).enqueue( callback );
    }

    public void setBufferOwner( Object owner ) {
        // FramebufferPass.render calls this with itself on every frame it composites.
        bufferOwner = owner;
    }

    public synchronized void onDrawFrame( boolean forceRedraw, long frameStartNanos, long presentationTimeNanos ) {
        // Recorded even when nothing is drawn.
        drawTimeNanos.set( frameStartNanos );
        if ( isSurfaceReady() ) {
            // Makes the context current before any GL call in renderFrame or presentFrame.
            eglHelper.bindToCurrentThread();
            if ( forceRedraw || redrawRequested ) {
                redrawRequested = false;
                renderFrame();
                presentFrame( presentationTimeNanos );
            }
        }
    }

    public synchronized boolean queuePipelineTask( GlTask task, GlLoader.LoadCallback callback ) {
        // False before the first surface change or after the surface is destroyed, when there is
        // no loader; otherwise the loader's answer.
        return pipeline != null && pipeline.load( task, callback );
    }

    public synchronized int getResetCount() {
        return resetCount;
    }

    public synchronized void onSurfaceDestroyed( SurfaceHolder surfaceHolder ) {
        // Readiness and size are cleared first, then the loader and EGL are released. resetCount
        // is not bumped here.
        synchronized ( sizeLock ) {
            surfaceReady = false;
            surfaceWidth = 0;
            surfaceHeight = 0;
        }
        releaseResources();
    }

    public void removeStage( GlStateListener stage ) {
        // Takes effect at once on both lists and needs no flush; only the first matching entry is
        // removed.
        stageList.dequeue( stage );
    }

    public void removeCallback( RenderCallback callback, boolean pre ) {
        ( pre ? preCallbacks : postCallbacks ).dequeue( callback );
    }

    /**
     * Compares by identity, not equals; true means the stored owner was replaced.
     */
    public boolean setBufferOwnerIfChanged( Object owner ) {
        if ( owner != bufferOwner ) {
            bufferOwner = owner;
            return true;
        }
        return false;
    }

    public boolean isSurfaceReady() {
        synchronized ( sizeLock ) {
            return surfaceReady;
        }
    }

    public int getSurfaceWidth() {
        synchronized ( sizeLock ) {
            return surfaceWidth;
        }
    }

    public int getSurfaceHeight() {
        synchronized ( sizeLock ) {
            return surfaceHeight;
        }
    }

    public long getFrameIntervalNanos() {
        return frameIntervalNanos.get();
    }

    public synchronized void flushActions() {
        // Runs queued resets without drawing. Resets that call GL, such as texture or framebuffer
        // deletion, need the context current on the calling thread.
        runPendingActions();
    }

    /**
     * Stages receive select on flush and on every surface change, and render with index 0 once
     * per drawn frame, in insertion order.
     */
    private class RenderStageList extends DeferredList<GlStateListener> {

        @Override
        public void onFlush() {
            // Runs before the merge, so it sees only the items added since the last flush.
            for ( int i = 0, n = pending.size(); i < n; ++i )
                pending.get( i ).select( GLRenderer.this );
        }

        public void drawStages() {
            for ( int i = 0, n = items.size(); i < n; ++i )
                items.get( i ).render( GLRenderer.this, 0 );
        }

        public void initStages() {
            // Covers the drawn list only, not pending items.
            for ( int i = 0, n = items.size(); i < n; ++i )
                items.get( i ).select( GLRenderer.this );
        }

    }


    /**
     * Holds the per-frame callbacks; unlike stages, they need no setup when they are flushed.
     */
    private class RenderCallbackList extends DeferredList<RenderCallback> {

        @Override
        public void onFlush() {}

        public void invokeCallbacks() {
            // Invoked in insertion order, once per drawn frame.
            for ( int i = 0, n = items.size(); i < n; ++i )
                items.get( i ).onRender( GLRenderer.this );
        }

    }

    // Renders the scene into an offscreen texture scaled by 'scale', then draws it to the screen.
    private static class FramebufferPass extends GlStateTracker implements GlStateListener {

        public final float scale;

        /**
         * Index 0 is the framebuffer, 1 the color texture and 2 the vertex buffer. It stays null
         * until the context is set up or when the framebuffer is incomplete, and every method
         * checks it.
         */
        private int[] handles = null;

        /**
         * Ceiling of surface size times scale; for example, 1081 at 0.5 gives 541.
         */
        private int fboWidth = 0;
        private int fboHeight = 0;

        /**
         * Built only for a complete framebuffer. The attribute and uniform locations are filled in
         * by the shader's own onContextChanged.
         */
        private GlProgram shader = null;
        private int positionAttrib = -1;
        private int textureUniform = -1;

        public FramebufferPass( float scale ) {
            this.scale = scale;
        }

        @Override
        public void select( GLRenderer renderer ) {
            // Reallocates storage at the size stored at the last context change without
            // recomputing it. It binds no texture itself, so it acts on whatever texture is bound
            // to GL_TEXTURE_2D.
            if ( handles != null ) {
                GLES20.glTexImage2D( GL_TEXTURE_2D, 0, GL_RGBA, fboWidth, fboHeight, 0, GL_RGBA, GL_UNSIGNED_BYTE, null );
            }
        }

        @Override
        public void render( GLRenderer renderer, int index ) {
            if ( handles != null ) {
                shader.apply( renderer );
                renderer.setBufferOwner( this );
                // Switches back to the default framebuffer, with a viewport covering the whole
                // surface.
                GLES20.glBindFramebuffer( GL_FRAMEBUFFER, 0 );
                synchronized ( renderer.sizeLock ) {
                    GLES20.glViewport( 0, 0, renderer.surfaceWidth, renderer.surfaceHeight );
                }
                glDisable( GL_DEPTH_TEST );
                glDepthMask( false );
                // Depth is off so the full-screen quad cannot be rejected by depth values.
                glClear( GL_COLOR_BUFFER_BIT );
                GLES20.glBindBuffer( GL_ARRAY_BUFFER, handles[ 2 ] );
                GLES20.glEnableVertexAttribArray( positionAttrib );
                GLES20.glVertexAttribPointer( positionAttrib, 2, GLES20.GL_FLOAT, false, 0, 0 );
                GLES20.glActiveTexture( GL_TEXTURE0 );
                GLES20.glBindTexture( GL_TEXTURE_2D, handles[ 1 ] );
                // The sampler reads unit 0, where the offscreen texture was just bound.
                glUniform1i( textureUniform, 0 );
                glDrawArrays( GL_TRIANGLE_STRIP, 0, 6 );
            }
        }

        /**
         * From here on, draws go to the offscreen texture until render binds framebuffer 0
         * again.
         */
        @Override
        public void apply( GLRenderer renderer ) {
            super.apply( renderer );
            if ( handles != null ) {
                GLES20.glBindFramebuffer( GL_FRAMEBUFFER, handles[ 0 ] );
            }
        }

        @Override
        public void onContextChanged( GLRenderer renderer, int currentResetCount ) {
            super.onContextChanged( renderer, currentResetCount );
            // Each glGen call writes one name into its own slot of this array.
            handles = new int[ 3 ];
            fboWidth = (int) Math.ceil( renderer.getSurfaceWidth() * scale );
            fboHeight = (int) Math.ceil( renderer.getSurfaceHeight() * scale );
            GLES20.glGenFramebuffers( 1, handles, 0 );
            GLES20.glGenTextures( 1, handles, 1 );
            GLES20.glGenBuffers( 1, handles, 2 );
            // The framebuffer stays bound after this method returns.
            GLES20.glBindFramebuffer( GL_FRAMEBUFFER, handles[ 0 ] );
            GLES20.glBindTexture( GL_TEXTURE_2D, handles[ 1 ] );
            GLES20.glTexParameteri( GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR );
            GLES20.glTexParameteri( GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR );
            GLES20.glTexImage2D( GL_TEXTURE_2D, 0, GL_RGBA, fboWidth, fboHeight, 0, GL_RGBA, GL_UNSIGNED_BYTE, null );
            GLES20.glFramebufferTexture2D( GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, handles[ 1 ], 0 );
            // When the check fails, all three objects are deleted and handles becomes null, so
            // apply, select and render then do nothing.
            if ( GLES20.glCheckFramebufferStatus( GL_FRAMEBUFFER ) == GLES20.GL_FRAMEBUFFER_COMPLETE ) {
                // This program captures handles from the enclosing pass. When its own context is
                // set up, it finds the position attribute, points it at the quad buffer, uploads
                // the vertices and finds the sampler uniform.
                shader = new GlProgram( Shaders.fbo_vertex, Shaders.fbo_fragment, null ) {

                    @Override
                    public void onContextChanged( GLRenderer renderer, int currentResetCount ) {
                        super.onContextChanged( renderer, currentResetCount );
                        positionAttrib = GLES20.glGetAttribLocation( programId, "aPosition" );
                        GLES20.glBindBuffer( GL_ARRAY_BUFFER, handles[ 2 ] );
                        GLES20.glEnableVertexAttribArray( positionAttrib );
                        GLES20.glVertexAttribPointer( positionAttrib, 2, GLES20.GL_FLOAT, false, 0, 0 );
                        // 12 floats times 4 bytes gives a 48-byte upload.
                        GLES20.glBufferData( GL_ARRAY_BUFFER, quadVertices.length * Float.BYTES,
                                GlHelper.fillFloatBuffer( null, quadVertices ),
                                GLES20.GL_STATIC_DRAW );
                        textureUniform = glGetUniformLocation( programId, "uTexture" );
                    }

                    @Override
                    public void reset() {
                        // Locations are cleared before super.reset so none is left holding a value
                        // from the released program.
                        textureUniform = -1;
                        positionAttrib = -1;
                        super.reset();
                    }
                };
            } else {
                GLES20.glDeleteBuffers( 1, handles, 2 );
                GLES20.glDeleteTextures( 1, handles, 1 );
                GLES20.glDeleteFramebuffers( 1, handles, 0 );
                handles = null;
            }
        }

        @Override
        public void reset() {
            if ( shader != null ) {
                shader.reset();
                shader = null;
            }
            if ( handles != null ) {
                GLES20.glDeleteBuffers( 1, handles, 2 );
                GLES20.glDeleteTextures( 1, handles, 1 );
                GLES20.glDeleteFramebuffers( 1, handles, 0 );
                handles = null;
            }
            super.reset();
        }
    }

    /**
     * Called once per drawn frame, either before the clear or after the stages and composite,
     * depending on the list it was added to.
     */
    public interface RenderCallback {
        void onRender( GLRenderer renderer );
    }

    // List whose flush hook runs on the rendering thread before pending items are merged in.
    private static abstract class DeferredList<I> {

        /**
         * enqueue adds to pending until the next flush; dequeue removes from both lists without
         * marking the list dirty.
         */
        protected List<I> items = new ArrayList<>();
        /**
         * Guarded by the instance monitor, as items is.
         */
        protected List<I> pending = new ArrayList<>();
        /**
         * Set only by enqueue; dequeue leaves it set, so a flush can call onFlush with an empty
         * pending list.
         */
        protected boolean dirty = false;

        public synchronized void enqueue( I item ) {
            pending.add( item );
            dirty = true;
        }

        public synchronized void dequeue( I item ) {
            items.remove( item );
            pending.remove( item );
        }

        public synchronized void flush() {
            if ( dirty ) {
                dirty = false;
                onFlush();
                // Pending items are appended after onFlush has seen them, keeping insertion order.
                items.addAll( pending );
                pending.clear();
            }
        }

        public abstract void onFlush();

    }
}
