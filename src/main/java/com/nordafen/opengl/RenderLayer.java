package com.nordafen.opengl;

/**
 * Adds no members; it only gives a GlResource this distinct type.
 */
public interface RenderLayer extends GlResource {
}
