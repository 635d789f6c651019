package com.nordafen.opengl;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.nordafen.thread.StepListener;
import com.nordafen.thread.SteppedThread;
import com.nordafen.thread.SteppedThreadBase;
import com.nordafen.util.AppUtils;
import com.nordafen.util.Logger.LogTag;

/**
 * Drives rendering as a listener of a SteppedThread that exists only while the surface does. The
 * scene gets surface events through its handler.
 */
public class WorldRunner implements StepListener {

    private static final LogTag log = new LogTag("GLWorldRunner");

    /**
     * This is the orchestration layer that wires up a thread and OpenGL
     * renderer. This renderer is fed from the a FrameTask (which contains a scene).
     * This class also handles forwarding touch events to the scene
     */
    protected GLRenderer renderer = null;
    protected long frameIntervalNanos;

    protected FrameTask scene = null;

    protected SteppedThreadBase loop = null;
    protected Handler handler = null;

    protected boolean enabled = false;

    /**
     * Requires a scene. Both scene and handler are cleared, so setScene may be called again
     * afterwards. Runs under the lock that onStep reads the scene with.
     */
    public synchronized void release() {
        assert (scene != null);
        scene.release();
        scene = null;
        handler = null;
    }

    /**
     * Passes in the device surface
     */
    public void init(final Context context, SurfaceHolder surfaceHolder) {
        renderer = new GLRenderer(
                context,
                false);
        surfaceHolder.addCallback(new SurfaceHolder.Callback2() {

            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                // force a UI framerate cap and start thread
                loop = new SteppedThread(
                        getClass().getSimpleName(),
                        AppUtils.getFrameIntervalNanos(context),
                        Thread.NORM_PRIORITY,
                        !enabled);
                loop.addListener(WorldRunner.this, true);
                renderer.onSurfaceLost(surfaceHolder);
                // Each surface callback sends its own message code. Nothing is sent until a scene
                // has supplied a handler.
                if (handler != null) {
                    handler.sendEmptyMessage(1);
                }
                frameIntervalNanos = renderer.getFrameIntervalNanos();
                loop.startStepping();
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                renderer.onSurfaceChanged(surfaceHolder, format, width, height);
                if (handler != null) {
                    handler.sendEmptyMessage(3);
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                loop.stopStepping();
                // Cleared so that setEnabled and a later setScene do not reach a stopped thread.
                loop = null;
                if (handler != null) {
                    handler.sendEmptyMessage(2);
                }
                renderer.onSurfaceDestroyed(surfaceHolder);
            }

            @Override
            public void surfaceRedrawNeeded(SurfaceHolder surfaceHolder) {
                onRedraw();
            }
        });
    }

    public void onTouch(MotionEvent event) {
        // Touch events are dropped while no scene is set.
        if (scene != null) {
            scene.onTouch(event);
        }
    }

    /**
     * This is where the scene gets set for the game. The scene is attached
     * so that it can handler lifecycle events. Later on, updates are delivered
     * via /step/ events
     */
    public void setScene(FrameTask scene) {
        assert (scene != null);
        // Only one scene at a time; call release before setting another. The loop passed on is
        // null when the surface does not exist yet.
        assert (this.scene == null);
        handler = scene.getHandler();
        this.scene = scene;
        this.scene.attach(renderer, enabled, loop);
    }

    /**
     * Allows the scene to be muted if necessary
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (loop != null) {
            loop.setPaused(!enabled);
        }

        if (scene != null) {
            scene.setActive(enabled);
        }
    }

    public void onRedraw() {
    }

    @Override
    public void onStart() {
        renderer.onPause();
    }

    @Override
    public void onStep(long frameStartNanos, long frameDurationNanos) {

        // Render the frame
        final boolean updated;
        // The scene reference and its update flag are read under this object's lock.
        synchronized (this) {
            updated = scene != null && scene.consumeUpdated();
        }
        renderer.onDrawFrame(updated, frameStartNanos, frameStartNanos + frameIntervalNanos);
    }

    @Override
    public void onFinish() {
        renderer.flushActions();
    }

}
