package com.google.android.gms.b;

import java.util.Queue;

final class d<TResult> {
    private final Object a = new Object();
    private Queue<c<TResult>> b;
    private boolean c;

    public final void a(com.google.android.gms.tasks.Task<TResult> task) {
        synchronized (a) {
            // c marks a drain in progress, so a concurrent or reentrant caller returns instead of
            // also polling the queue.
            if (b == null || c) {
                return;
            }
            c = true;
        }

        while (true) {
            c<TResult> collision;
            synchronized (a) {
                collision = b.poll();
                if (collision == null) {
                    c = false;
                    return;
                }
            }
            collision.a(task);
        }
    }
}
