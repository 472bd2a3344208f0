// Stand-in (not the real library) for Play services Tasks, written for the Firebase stand-ins; see the class comment.
package com.google.android.gms.tasks;

/**
 * Stand-in for Play services' OnCompleteListener (play-services-tasks, not on Maven Central):
 * called when a {@link Task} completes.
 */
public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
