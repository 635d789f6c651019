package com.nordafen.opengl;

/**
 * Receives select when added and on each surface change, and render once per drawn frame, each
 * with the active renderer.
 */
public interface GlStateListener {
    void select(GLRenderer renderer);
    void render(GLRenderer renderer, int value);
}
