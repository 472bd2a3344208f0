package app.scan;

import com.telteno.activitymonitor.TaskInfo;

/**
 * A rule applied to the activity that comes to the front.
 */
public interface Interceptor {

    /** Applies the rule to the task; true when the rule acted on it (the task was moved away). */
    boolean enforce(TaskInfo taskInfo);

    /** Tells the callback that the rule acted on the task. */
    void notifyCallback(InterceptionCallback callback, TaskInfo taskInfo);

    /** The task the rule still holds, or null when it holds none. */
    TaskInfo getCurrentTask(boolean foreground);
}
