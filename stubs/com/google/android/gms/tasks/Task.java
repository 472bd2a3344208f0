// Stand-in (not the real library) for Play services Tasks, written for the Firebase stand-ins; see the class comment.
package com.google.android.gms.tasks;

/**
 * Stand-in for Play services' Task (com.google.android.gms:play-services-tasks), which is not on
 * Maven Central: the result of an asynchronous operation, written for the Firebase stand-ins of
 * this project. Only the members the app's code calls.
 */
public abstract class Task<TResult> {

    /** Whether the task has completed, successfully or not. */
    public abstract boolean isComplete();

    /** Whether the task has completed with a result. */
    public abstract boolean isSuccessful();

    /**
     * The result of a successful task.
     *
     * @throws IllegalStateException if the task is not yet complete
     * @throws RuntimeExecutionException if the task failed
     */
    public abstract TResult getResult();

    /** The failure of a failed task, or null. */
    public abstract Exception getException();

    /**
     * Adds a listener that is called on the main thread once the task completes (at once, posted,
     * if it already has).
     */
    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);
}
