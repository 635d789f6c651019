package com.nordafen.opengl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;

/**
 * Asks EGL for an OpenGL ES 2 window config with at least the given channel, depth and stencil
 * sizes and the given number of samples (0 for none). choose returns the first match, or null when
 * EGL has none, so EglCore can fall back to a simpler request.
 */
public class EglConfigChooser {
    private final int[] attribs;

    public EglConfigChooser(int red, int green, int blue, int alpha, int depth, int stencil,
            int samples) {
        attribs = new int[]{
                EGL14.EGL_RED_SIZE, red,
                EGL14.EGL_GREEN_SIZE, green,
                EGL14.EGL_BLUE_SIZE, blue,
                EGL14.EGL_ALPHA_SIZE, alpha,
                EGL14.EGL_DEPTH_SIZE, depth,
                EGL14.EGL_STENCIL_SIZE, stencil,
                EGL14.EGL_SAMPLE_BUFFERS, samples > 0 ? 1 : 0,
                EGL14.EGL_SAMPLES, samples,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
                EGL14.EGL_NONE};
    }

    public EGLConfig choose(EGLDisplay display) {
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, count, 0) || count[0] < 1) {
            return null;
        }
        return configs[0];
    }
}
