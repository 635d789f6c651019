// Stand-in: the task listener queue entry that d polls; Play services tasks 16.0.1 holds no such public type.
package com.google.android.gms.b;

interface c<TResult> {
    void onComplete(com.google.android.gms.tasks.Task<TResult> task);
}
