/*
 * Unit of GL work, executed by GlLoader on its loader thread.
 */
package com.nordafen.opengl;

public interface GlTask {
    void execute(GLRenderer renderer);
}
