/*
 * Creates and owns one EGL display, config, context and window surface for a SurfaceHolder, and
 * tears them down together. initialize builds them in the order display, config, context, surface
 * and calls release at the first failure, so a false return leaves every handle reset.
 * bindToCurrentThread makes the context current only when the caller is a different thread from
 * the last one it bound. Every instance method except swapBuffers is synchronized on the object,
 * so setup, release and binding from different threads do not interleave.
 */
package com.nordafen.opengl;

import android.graphics.PixelFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.SurfaceHolder;

public class EglCore {
    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLConfig config = null;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLSurface surface = EGL14.EGL_NO_SURFACE;
    /**
     * Id of the thread that bindToCurrentThread last made current; initialize sets it to -1, which
     * no Java thread id equals, so the first bind after setup always calls makeCurrent.
     */
    private long lastThreadId;
    /**
     * Set only by initialize, and true only when the surface reports EGL_BUFFER_PRESERVED after
     * that behaviour was requested.
     */
    private boolean bufferPreserved = false;

    /**
     * Maps an Android pixel format to per-channel bit sizes for the config search, for example
     * RGB_565 to 5, 6, 5 and 0; RGBX_8888 still asks for 8 alpha bits, the same as RGBA_8888.
     */
    private static EglConfigChooser chooseConfig(int pixelFormat, int depthBits, int stencilBits,
            int multiSamples) {
        switch (pixelFormat) {
            case PixelFormat.RGBA_8888:
            case PixelFormat.RGBX_8888:
                return new EglConfigChooser(8, 8, 8, 8, depthBits, stencilBits, multiSamples);
            case PixelFormat.RGB_888:
                return new EglConfigChooser(8, 8, 8, 0, depthBits, stencilBits, multiSamples);
            case PixelFormat.RGB_565:
                return new EglConfigChooser(5, 6, 5, 0, depthBits, stencilBits, multiSamples);
            // Any other format yields null, and initialize then returns false before touching EGL.
            default:
                return null;
        }
    }

    public synchronized EGLDisplay getDisplay() {
        return display;
    }

    public synchronized boolean initialize(int version, SurfaceHolder holder, int pixelFormat,
            int depthBits, int stencilBits, int multiSamples, boolean preserveBuffer) {
        EglConfigChooser configChooser = chooseConfig(pixelFormat, depthBits, stencilBits,
                multiSamples);
        if (configChooser == null) {
            return false;
        }
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        // release runs on each failure path so the objects already created are destroyed and every
        // handle goes back to its EGL_NO_ value.
        if (display == EGL14.EGL_NO_DISPLAY) {
            release();
            return false;
        }

        // EGL writes the major version into slot 0 and the minor version into slot 1 of this one
        // array.
        int[] eglVersion = new int[2];
        EGL14.eglInitialize(display, eglVersion, 0, eglVersion, 1);

        config = configChooser.choose(display);
        if (config == null) {
            release();
            return false;
        }

        // version becomes the client API version of the context, for example 2 for an OpenGL ES
        // 2.0 context; the attribute list must end with EGL_NONE.
        context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, version, EGL14.EGL_NONE}, 0);
        if (context == EGL14.EGL_NO_CONTEXT) {
            release();
            return false;
        }

        surface = EGL14.eglCreateWindowSurface(display, config, holder,
                new int[]{EGL14.EGL_NONE}, 0);
        if (surface == EGL14.EGL_NO_SURFACE) {
            release();
            return false;
        }

        boolean preserved = false;
        // Preservation is requested and then read back, because the surface may keep a different
        // swap behaviour; only the value read back is stored.
        if (preserveBuffer) {
            EGL14.eglSurfaceAttrib(display, surface, EGL14.EGL_SWAP_BEHAVIOR,
                    EGL14.EGL_BUFFER_PRESERVED);
            int[] swapBehavior = new int[1];
            EGL14.eglQuerySurface(display, surface, EGL14.EGL_SWAP_BEHAVIOR, swapBehavior, 0);
            preserved = swapBehavior[0] == EGL14.EGL_BUFFER_PRESERVED;
        }
        this.bufferPreserved = preserved;
        this.lastThreadId = -1;

        return true;
    }

    /**
     * With bind true, attaches the surface as both draw and read target along with the context;
     * with false, detaches everything from the calling thread. It returns false only when no
     * display exists.
     */
    protected synchronized boolean makeCurrent(boolean bind) {
        if (display == EGL14.EGL_NO_DISPLAY) {
            return false;
        }
        EGL14.eglMakeCurrent(display, bind ? surface : EGL14.EGL_NO_SURFACE,
                bind ? surface : EGL14.EGL_NO_SURFACE,
                bind ? context : EGL14.EGL_NO_CONTEXT);
        return true;
    }

    public synchronized EGLSurface getSurface() {
        return surface;
    }

    public synchronized void release() {
        // The surface and context are destroyed before eglTerminate because both calls need the
        // display to be live; a second call does nothing more because every handle has already
        // been reset.
        if (surface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(display, surface);
            surface = EGL14.EGL_NO_SURFACE;
        }
        if (context != EGL14.EGL_NO_CONTEXT) {
            EGL14.eglDestroyContext(display, context);
            context = EGL14.EGL_NO_CONTEXT;
        }
        if (display != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglTerminate(display);
            display = EGL14.EGL_NO_DISPLAY;
        }
        config = null;
    }

    public synchronized void bindToCurrentThread() {
        long threadId = Thread.currentThread().getId();
        if (lastThreadId != threadId) {
            lastThreadId = threadId;
            makeCurrent(true);
        }
    }

    /**
     * Returns EGL_SUCCESS, or the EGL error code when the swap fails.
     */
    public int swapBuffers() {
        if (!EGL14.eglSwapBuffers(display, surface)) {
            return EGL14.eglGetError();
        }
        return EGL14.EGL_SUCCESS;
    }

}
