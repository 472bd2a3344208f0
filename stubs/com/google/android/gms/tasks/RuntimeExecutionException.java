// Stand-in (not the real library) for Play services Tasks, written for the Firebase stand-ins; see the class comment.
package com.google.android.gms.tasks;

/**
 * Stand-in for Play services' RuntimeExecutionException (play-services-tasks, not on Maven
 * Central): thrown by {@link Task#getResult()} when the task failed.
 */
public class RuntimeExecutionException extends RuntimeException {
    public RuntimeExecutionException(Throwable cause) {
        super(cause);
    }
}
