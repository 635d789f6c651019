/*
 * Runs GlTask work on a background HandlerThread and hands the finished tasks back on the
 * renderer's render callback. load posts a request message, the loader thread executes the task
 * and appends it to a locked queue, and onRender later calls each callback and empties the queue.
 * start must come before load, because handler stays null until then.
 */
package com.nordafen.opengl;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

public class GlLoader implements GLRenderer.RenderCallback {
    private GLRenderer renderer;

    private Handler handler;
    private HandlerThread thread;
    private final List<LoadRequest> queue = new ArrayList<>();

    private static class LoadRequest {
        public final GlTask task;
        public final GlLoader.LoadCallback callback;

        private LoadRequest(GlTask task, GlLoader.LoadCallback callback) {
            this.task = task;
            this.callback = callback;
        }
    }

    /**
     * The task runs outside the lock and is queued only after it finishes, so onRender never
     * reports a task that is still executing.
     */
    private void runRequest(LoadRequest request) {
        request.task.execute(renderer);
        synchronized (queue) {
            queue.add(request);
        }
    }

    public interface LoadCallback {
        void onLoaded(GlTask task);
    }

    public void stop() {
        if (thread != null) {
            // quitSafely lets messages that are already due finish before the looper stops.
            thread.quitSafely();
            thread = null;
        }
        handler = null;
    }

    @Override
    public void onRender(GLRenderer renderer) {
        // The queue is shared with the loader thread; callbacks run while the lock is held, in the
        // order their tasks completed.
        synchronized (queue) {
            if (queue.isEmpty()) {
                return;
            }
            for (LoadRequest request : queue) {
                request.callback.onLoaded(request.task);
            }
            queue.clear();
        }
    }

    public boolean load(GlTask task, GlLoader.LoadCallback callback) {
        LoadRequest request = new LoadRequest(task, callback);
        // Message code 1 is the only one the handler handles; the result is false if the looper
        // has already quit.
        return handler.sendMessage(Message.obtain(handler, 1, request));
    }

    public void start(GLRenderer renderer) {
        // Any earlier loader thread is shut down first, so only one thread serves requests.
        stop();
        this.renderer = renderer;
        thread = new HandlerThread("Loader");
        thread.start();
        this.handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    runRequest((LoadRequest) msg.obj);
                }
            }
        };
        this.renderer.addCallback(this, true);
    }
}
