/*
 * Pairs a Runnable with a Bundle of settings; both fields are final and set only by the
 * constructor.
 */
package app.scan;

import android.os.Bundle;

/**
 * A task for an AppComponent to start, with the settings the component applies once the task
 * runs (see PendingRun).
 */
final class TaskRequest {
    final java.lang.Runnable task;
    final Bundle settings;

    TaskRequest(java.lang.Runnable task, Bundle settings) {
        this.task = task;
        this.settings = settings;
    }
}
