package com.nordafen.opengl;

import com.nordafen.miwallpaper.flag.R;

/**
 * Resource ids of the raw shader sources
 */
public final class Resources2 {
    /**
     * Ids come from the generated R class, named after the raw files.
     */
    public static final class Shaders {
        public final static int fbo_fragment = R.raw.fbo_fragment;
        public final static int fbo_vertex = R.raw.fbo_vertex;
    }
}
