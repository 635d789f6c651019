package com.nordafen.opengl;

/**
 * Receives selection and integer value updates, each with the active renderer.
 */
public interface GlStateListener {
    void select(GLRenderer glContext);
    void setValue(GLRenderer glContext, int value);
}
