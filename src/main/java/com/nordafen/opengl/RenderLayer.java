package com.nordafen.opengl;

/**
 * A GlResource that is applied on the render thread and rebuilt when the renderer's context
 * changes.
 */
public interface RenderLayer extends GlResource {
    void apply(GLRenderer renderer);

    void onContextChanged(GLRenderer renderer, int resetCount);
}
