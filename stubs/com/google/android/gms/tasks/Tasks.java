// Stand-in (not the real library) for Play services Tasks, written for the Firebase stand-ins; see the class comment.
package com.google.android.gms.tasks;

import android.os.Looper;

import java.util.concurrent.ExecutionException;

/**
 * Stand-in for Play services' Tasks (play-services-tasks, not on Maven Central): blocking access
 * to a {@link Task}'s outcome. Only the member the app's code calls.
 */
public final class Tasks {
    private Tasks() {
    }

    /**
     * Blocks until the task completes and returns its result.
     *
     * @throws ExecutionException   if the task failed (its failure is the cause)
     * @throws InterruptedException if the wait was interrupted
     * @throws IllegalStateException on the main thread, where waiting could deadlock
     */
    public static <TResult> TResult await(Task<TResult> task) throws ExecutionException, InterruptedException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Must not be called on the main application thread");
        }
        if (task == null) {
            throw new NullPointerException("Task must not be null");
        }
        TaskCompletionSource.await(task);
        if (task.isSuccessful()) {
            return task.getResult();
        }
        throw new ExecutionException(task.getException());
    }
}
