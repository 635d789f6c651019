package com.google.android.gms.b;

import java.util.Queue;

final class d<TResult> {
    private final Object lock = new Object();
    private Queue<c<TResult>> queue;
    private boolean flushing;

    public final void a(com.google.android.gms.tasks.Task<TResult> task) {
        synchronized (lock) {
            // flushing marks a drain in progress, so a concurrent or reentrant caller returns instead of
            // also polling the queue.
            if (queue == null || flushing) {
                return;
            }
            flushing = true;
        }

        while (true) {
            c<TResult> listener;
            synchronized (lock) {
                listener = queue.poll();
                if (listener == null) {
                    flushing = false;
                    return;
                }
            }
            listener.onComplete(task);
        }
    }
}
