package com.nordafen.opengl;

/**
 * Calls onContextChanged whenever the renderer's reset count differs from the last one seen; -1
 * forces it on first apply.
 */
public abstract class GlStateTracker implements GlResource, RenderLayer {
    private int lastValue = -1;

    @Override
    public void apply(GLRenderer context) {
        int newValue = context.getResetCount();
        if (lastValue != newValue) {
            onContextChanged(context, newValue);
        }

    }

    @Override
    public void onContextChanged(GLRenderer context, int value) {
        lastValue = value;
    }

    public void reset() {
        lastValue = -1;
    }
}
