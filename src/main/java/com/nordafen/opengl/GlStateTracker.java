/*
 * Rebuilds GL state lazily, once per renderer reset. apply compares the renderer's reset count
 * with the last one seen and calls onContextChanged when they differ. The base onContextChanged
 * records the new count, so overrides must call super or they will rebuild on every apply.
 */
package com.nordafen.opengl;

public abstract class GlStateTracker implements GlResource, RenderLayer {
    /**
     * Starts at -1, so the first apply rebuilds unless the renderer itself reports -1.
     */
    private int lastResetCount = -1;

    @Override
    public void apply(GLRenderer renderer) {
        int resetCount = renderer.getResetCount();
        if (lastResetCount != resetCount) {
            onContextChanged(renderer, resetCount);
        }

    }

    @Override
    public void onContextChanged(GLRenderer renderer, int resetCount) {
        lastResetCount = resetCount;
    }

    /**
     * Sets the count back to the unset value, forcing the next apply to call onContextChanged.
     */
    public void reset() {
        lastResetCount = -1;
    }
}
