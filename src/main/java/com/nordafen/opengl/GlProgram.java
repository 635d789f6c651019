/*
 * Holds one GL program built from a vertex and a fragment shader resource, plus listeners that
 * follow its lifecycle. Through GlStateTracker, apply rebuilds the program whenever the renderer's
 * reset count changes and then makes it current. onContextChanged compiles, links and sends onLink
 * to listeners. reset sends onDestroy, deletes the GL objects and forces a rebuild on the next
 * apply.
 */
package com.nordafen.opengl;

import android.opengl.GLES20;

import com.nordafen.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class GlProgram extends GlStateTracker {
    private static final Logger.LogTag logger = new Logger.LogTag("GLProgram");
    public final int vertexResId;
    public final int fragmentResId;
    public final GlHelper.ShaderModifier modifier;
    /**
     * GL object names, or -1 while absent; isLinked treats any programId >= 0 as usable.
     */
    protected int vertexShader = -1;
    protected int fragmentShader = -1;
    protected int programId = -1;
    /**
     * Listeners are notified in the order they were added for link and select, and in reverse
     * order for destroy.
     */
    protected List<ProgramListener> elements = new ArrayList<>();

    public GlProgram(int vertexResId, int fragmentResId, GlHelper.ShaderModifier modifier) {
        this.vertexResId = vertexResId;
        this.fragmentResId = fragmentResId;
        this.modifier = modifier;

    }

    public void addElement(ProgramListener element) {
        elements.add(element);
    }

    public boolean isLinked() {
        return programId >= 0;
    }

    public int getProgramId() {
        return programId;
    }

    @Override
    public void apply(GLRenderer renderer) {
        // Has to run first: it may rebuild the program for a new context before glUseProgram uses
        // programId.
        super.apply(renderer);
        GlHelper.log(this, ": selectGL()");
        if (isLinked()) {
            GLES20.glUseProgram(programId);
            int size = elements.size();
            for (int i = 0; i < size; i++) {
                ProgramListener element = elements.get(i);
                element.onSelect(renderer, this);
            }
        }
    }

    @Override
    public void onContextChanged(GLRenderer renderer, int resetCount) {
        super.onContextChanged(renderer, resetCount);
        GlHelper.log(this, ": createGL()");
        vertexShader = GlHelper.loadShader(renderer.context, GLES20.GL_VERTEX_SHADER, vertexResId,
                modifier);
        fragmentShader = GlHelper.loadShader(renderer.context, GLES20.GL_FRAGMENT_SHADER,
                fragmentResId,
                modifier);
        // Links only when both shaders compiled. On link failure it deletes the shaders and the
        // program and leaves all three at -1, so no listener gets onLink.
        if (vertexShader >= 0 && fragmentShader >= 0) {
            programId = GLES20.glCreateProgram();
            GLES20.glAttachShader(programId, vertexShader);
            GLES20.glAttachShader(programId, fragmentShader);
            GLES20.glLinkProgram(programId);
            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(programId, GLES20.GL_LINK_STATUS, linkStatus, 0);
            if (linkStatus[0] != GLES20.GL_TRUE) {
                Object[] message = {"PROGRAM: ", GLES20.glGetProgramInfoLog(programId)};
                GLES20.glDeleteShader(vertexShader);
                vertexShader = -1;
                GLES20.glDeleteShader(fragmentShader);
                fragmentShader = -1;
                GLES20.glDeleteProgram(programId);
                programId = -1;
            }
        } else {
            programId = -1;
            // One shader may have compiled while the other failed; only the successful one exists
            // and needs deleting.
            if (vertexShader >= 0) {
                GLES20.glDeleteShader(vertexShader);
                vertexShader = -1;
            }
            if (fragmentShader >= 0) {
                GLES20.glDeleteShader(fragmentShader);
                fragmentShader = -1;
            }
        }
        if (programId >= 0) {
            int size = elements.size();
            for (int i = 0; i < size; i++) {
                ProgramListener element = elements.get(i);
                element.onLink(renderer, this);
            }
        }
    }

    @Override
    public void reset() {
        // Listeners hear onDestroy only when a program was linked, matching the rule that they
        // heard onLink only then.
        if (programId >= 0) {
            for (int i = elements.size() - 1; i >= 0; i--) {
                ProgramListener element = elements.get(i);
                element.onDestroy(this);
            }
        }
        if (vertexShader >= 0) {
            GLES20.glDeleteShader(vertexShader);
            vertexShader = -1;
        }
        if (fragmentShader >= 0) {
            GLES20.glDeleteShader(fragmentShader);
            fragmentShader = -1;
        }
        if (programId >= 0) {
            GLES20.glDeleteProgram(programId);
            programId = -1;
        }
        GlHelper.log(this, ": destroyGL()");
        // Clears the recorded reset count, so the next apply calls onContextChanged again.
        super.reset();
    }

    public interface ProgramListener {
        void onDestroy(GlProgram program);

        void onLink(GLRenderer renderer, GlProgram program);

        void onSelect(GLRenderer renderer, GlProgram program);
    }
}
