/*
 * Fades the renderer's overlay texture from one image to another in two phases: the old overlay's
 * blend factor falls to 0, then the new texture is bound and its blend factor rises to 1.
 * transitionTo starts a change, update moves it forward each frame using the renderer's draw time,
 * and finish jumps to the end; all three share state, phaseStartTime and pendingTexture under this
 * object's lock. A non-null texture is bound only after its load task finishes, and the fade-in
 * clock is held while loadWaitTime marks that wait. Callbacks receive replaced true when a newer
 * transition takes their place, and false from finish.
 */
package com.nordafen.miwallpaper.flag;

import com.nordafen.opengl.GLRenderer;
import com.nordafen.opengl.GLTexture;
import com.nordafen.opengl.GlLoader;
import com.nordafen.opengl.GlTask;
import com.nordafen.util.Logger;

public class OverlayAnimation
{
    private static final Logger.LogTag LOG = new Logger.LogTag("FlagAnimation_Overlay");

    public final FlagWallpaperRenderer renderer;
    public final long durationMs;

    /**
     * Texture to bind once the fade-out ends; null here means the overlay is simply cleared.
     */
    protected GLTexture pendingTexture = null;
    protected Callback pendingCallback = null;

    // draw time up to which the overlay texture's loading has been waited for, -1 when none is
    // loading
    protected long loadWaitTime = -1;

    // start time of the current transition phase, -1 when idle
    protected long phaseStartTime = -1;

    AnimationState state = AnimationState.NONE;

    public OverlayAnimation(FlagWallpaperRenderer renderer, long durationMs)
    {
        this.renderer = renderer;
        this.durationMs = durationMs;
    }

    /**
     * Non-null textures are swapped in only after they load, and loadWaitTime marks the wait.
     * The task is compared with the texture so only the matching load swaps. Null swaps
     * immediately.
     */
    private void bindTexture(final GLRenderer glRenderer, GLTexture texture)
    {
        if (texture != null)
        {
            loadWaitTime = glRenderer.getDrawTimeMillis();
            glRenderer.queuePipelineTask(texture, new GlLoader.LoadCallback()
            {
                final GLTexture expectedTexture = texture;
                @Override
                public void onLoaded(GlTask task)
                {
                    if (task == expectedTexture)
                    {
                        synchronized(OverlayAnimation.this)
                        {
                            loadWaitTime = -1;
                            renderer.overlayTexture.swapTexture(glRenderer, expectedTexture);
                        }
                    }
                }
            });
        }
        else
        {
            loadWaitTime = -1;
            renderer.overlayTexture.swapTexture(glRenderer, null);
        }
    }

    public void finish(GLRenderer glRenderer)
    {
        Callback callback;
        synchronized(this)
        {
            // A texture still waiting behind a fade-out is bound now, skipping its fade-in.
            if (pendingTexture != null)
            {
                bindTexture(glRenderer, pendingTexture);
                pendingTexture = null;
                // The bound texture is the end state, shown in full.
                state = AnimationState.SHOWING_CURRENT;
            }

            // If HIDING_PREVIOUS is still set here, the target was null, so the overlay is
            // cleared. SHOWING_CURRENT is snapped to fully visible.
            switch (state)
            {
                case HIDING_PREVIOUS:
                    renderer.overlayTexture.setBlendFactor(0);
                    renderer.overlayTexture.swapTexture(glRenderer, null);
                    break;

                case SHOWING_CURRENT:
                    renderer.overlayTexture.setBlendFactor(1.0f);
                    break;
            }

            state = AnimationState.NONE;
            phaseStartTime = -1;

            // The callback is taken and cleared under the lock, then called after the block with
            // replaced false.
            callback  = pendingCallback;
            pendingCallback = null;
        }

        if (callback != null)
        {
            callback.onFinished(glRenderer, false);
        }
    }

    /**
     * Switches the overlay without a fade. During a fade-out it only replaces the waiting texture,
     * and the fade keeps running.
     */
    public synchronized void setTexture(GLRenderer glRenderer, GLTexture texture)
    {
        switch (state)
        {
            case NONE:
            case SHOWING_CURRENT:
                bindTexture(glRenderer, texture);
                break;

            case HIDING_PREVIOUS:
                pendingTexture = texture;
                break;
        }
    }

    public void transitionTo(GLRenderer glRenderer, GLTexture texture, Callback callback)
    {
        Callback previousCallback = null;

        synchronized(this)
        {
            // A request counts as the same when it asks for the texture already fully shown, or
            // for the one already waiting behind the fade-out. In that case only the callback
            // changes, and in state NONE the new callback is neither stored nor called.
            boolean sameTexture = false;
            switch (state)
            {
                case NONE:
                case SHOWING_CURRENT:
                    sameTexture = (texture == renderer.overlayTexture.getTexture()) &&
                            (renderer.overlayTexture.getBlendFactor() == 1.0f);
                    break;

                case HIDING_PREVIOUS:
                    sameTexture = (texture == pendingTexture);
                    break;
            }

            if (sameTexture)
            {
                if ((state != AnimationState.NONE) && (pendingCallback != callback))
                {
                    previousCallback = pendingCallback;
                    pendingCallback = callback;
                }
            }
            else
            {
                long transitionDuration = durationMs;
                previousCallback = pendingCallback;
                pendingCallback = callback;
                // If an overlay is present it fades out first, starting from its current blend;
                // otherwise the target is bound and faded in over the full duration.
                if (renderer.overlayTexture.hasTexture())
                {
                    state = AnimationState.HIDING_PREVIOUS;
                    pendingTexture = texture;
                    // Example: blend 0.4 and 500 ms give 200 ms, so phaseStartTime is set to now
                    // minus 300. Update's first blend is then 1 - 300/500 = 0.4, so there is no
                    // jump.
                    transitionDuration = Math.round(renderer.overlayTexture.getBlendFactor() * durationMs);
                }
                else
                {
                    state = AnimationState.SHOWING_CURRENT;
                    pendingTexture = null;
                    bindTexture(glRenderer, texture);
                }
                // The phase start is set so that the phase ends transitionDuration from now.
                phaseStartTime = glRenderer.getDrawTimeMillis() - (durationMs - transitionDuration);
            }
        }

        // The displaced callback is told after the lock is released, with replaced true.
        if (previousCallback != null)
        {
            previousCallback.onFinished(glRenderer, true);
        }
    }

    /**
     * Also true while a loaded overlay just sits fully shown, because any blend factor above 0
     * counts.
     */
    public synchronized boolean isAnimating()
    {
        return (loadWaitTime >= 0) || (renderer.overlayTexture.hasTexture() && renderer.overlayTexture.getBlendFactor() > 0);
    }

    public synchronized void update(GLRenderer glRenderer)
    {
        if (phaseStartTime >= 0)
        {
            long elapsedTime;
            long drawTimeMillis = glRenderer.getDrawTimeMillis();

            elapsedTime = drawTimeMillis - phaseStartTime;
            // If finish runs here it sets state to NONE, so the blend switch below does nothing
            // for that frame.
            if (elapsedTime >= durationMs)
            {
                switch(state)
                {
                    case HIDING_PREVIOUS:
                        // The fade-in restarts at this frame's time with elapsed 0, so its first
                        // blend is 0.
                        if (pendingTexture != null)
                        {
                            bindTexture(glRenderer, pendingTexture);
                            pendingTexture = null;
                            elapsedTime = 0;
                            phaseStartTime = drawTimeMillis;
                            state = AnimationState.SHOWING_CURRENT;
                        }
                        else
                        {
                            finish(glRenderer);
                        }
                        break;

                    case SHOWING_CURRENT:
                        // The fade-in cannot end while the load is pending, so its start is pushed
                        // forward instead.
                        if (loadWaitTime < 0)
                        {
                            finish(glRenderer);
                        }
                        else
                        {
                            phaseStartTime += drawTimeMillis - loadWaitTime;
                            loadWaitTime = drawTimeMillis;
                        }
                        break;
                }
            }

            switch (state)
            {
                case HIDING_PREVIOUS:
                    // Example: 100 ms into a 500 ms fade-out gives 1 - 0.2 = 0.8.
                    renderer.overlayTexture.setBlendFactor(1.0f - (float) elapsedTime / durationMs);
                    break;

                case SHOWING_CURRENT:
                    if (loadWaitTime < 0)
                    {
                        // During the load wait the blend stays at its last value. Once loaded, 250
                        // ms of a 500 ms fade-in gives 0.5.
                        renderer.overlayTexture.setBlendFactor((float) elapsedTime / durationMs);
                    }
                    else
                    {
                        // Only the wait since the last frame is added, so the start moves on by
                        // the load time in all.
                        phaseStartTime += drawTimeMillis - loadWaitTime;
                        loadWaitTime = drawTimeMillis;
                    }
                    break;
            }
        }
    }

    /**
     * True once finish has reset phaseStartTime, and also before any transition has started.
     */
    public synchronized boolean isIdle()
    {
        return phaseStartTime < 0;
    }

    public interface Callback
    {
        public void onFinished(GLRenderer glRenderer, boolean replaced);
    }

    protected enum AnimationState
    {
        NONE,
        HIDING_PREVIOUS,
        SHOWING_CURRENT,
    }
}
