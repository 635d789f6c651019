/*
 * Cross-fades the renderer's previous and current textures over durationMs. Start moves the shown
 * texture into the previous slot and the new one into the current slot. Update sets both blend
 * factors from the draw time each frame, and stop snaps them to 0 and 1 and reports to the pending
 * callback. All state is guarded by this object's lock.
 */
package com.nordafen.miwallpaper.flag;

import com.nordafen.opengl.GLRenderer;
import com.nordafen.opengl.GLTexture;
import com.nordafen.util.Logger;

public class TextureAnimation
{
    private static final Logger.LogTag LOG = new Logger.LogTag("FlagAnimation_Texture");

    public final FlagWallpaperRenderer renderer;
    public final long durationMs;

    protected Callback pendingCallback = null;

    /**
     * -1 means no fade is running.
     */
    protected long startTime = -1;
    /**
     * Blend factors captured at start, so a fade begun partway through another continues from the
     * weights that were visible.
     */
    protected float previousStartBlend;
    protected float currentStartBlend;

    public TextureAnimation(FlagWallpaperRenderer renderer, long durationMs)
    {
        this.renderer = renderer;
        this.durationMs = durationMs;
    }

    public void stop(GLRenderer glRenderer)
    {
        Callback callback;
        synchronized (this)
        {
            startTime = -1;
            renderer.previousTexture.setBlendFactor(0);
            renderer.currentTexture.setBlendFactor(1);
            callback = pendingCallback;
            pendingCallback = null;
        }

        // The fade has ended, so its callback is told now.
        if (callback != null)
        {
            callback.onFinished(glRenderer);
        }
    }

    public void start(GLRenderer glRenderer, GLTexture texture, Callback callback)
    {
        Callback previousCallback;
        synchronized (this)
        {
            // A fade that this one cuts short still tells its own callback, unless it is this one.
            previousCallback = pendingCallback != callback ? pendingCallback : null;
            pendingCallback = callback;
            renderer.previousTexture.swapTexture(glRenderer, renderer.currentTexture.swapTexture(null, texture));
            startTime = glRenderer.getDrawTimeMillis();
            // The reads are crossed because the textures changed slots while each wrapper kept its
            // own factor. For example, mid-fade at current 0.7 and previous 0.3 gives
            // previousStartBlend 0.7 and currentStartBlend 0.3, and the texture that was in the
            // previous slot is dropped.
            previousStartBlend = renderer.currentTexture.getBlendFactor();
            currentStartBlend = renderer.previousTexture.getBlendFactor();
        }

        if (previousCallback != null)
        {
            previousCallback.onFinished(glRenderer);
        }
    }

    /**
     * Only the first start makes this false; only stop makes it true again.
     */
    public synchronized boolean isIdle()
    {
        return startTime < 0;
    }

    public synchronized void update(GLRenderer glRenderer)
    {
        if (startTime >= 0)
        {
            long elapsedTime = glRenderer.getDrawTimeMillis() - startTime;
            if (elapsedTime < durationMs)
            {
                // currentTexture blend factor grows from currentStartBlend to 1
                // previousTexture blend factor decreases from previousStartBlend to 0
                float blend = (float) elapsedTime / durationMs;
                // Example: 250 of 500 ms with previousStartBlend 1 and currentStartBlend 0 gives 0.5
                // for each. Both results are clamped to [0, 1].
                renderer.previousTexture.setBlendFactor(Math.max(0, Math.min(1, previousStartBlend * (1.0f - blend))));
                renderer.currentTexture.setBlendFactor(Math.max(0, Math.min(1, currentStartBlend + blend * (1.0f - currentStartBlend))));
            }
            else
            {
                // At or past durationMs, for example after a stalled 600 ms frame, stop sets the
                // final values directly rather than computing a blend past 1.
                stop(glRenderer);
            }
        }
    }

    public interface Callback
    {
        public void onFinished(GLRenderer glRenderer);
    }
}
