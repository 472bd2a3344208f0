/*
 * Turns a rule's own verdict into an interception decision. A subclass implements shouldBlock,
 * where true means the task may stay. Callers ask shouldIntercept, which inverts that, and use
 * nextTask to pick up a task that was held back or to release it.
 */
package app.scan;

import android.content.Context;

import com.telteno.activitymonitor.TaskInfo;

/**
 * Base of the app-control rules that judge the task in front. The subclass gives its verdict in
 * {@link #shouldBlock(TaskInfo)}, where true lets the task stay in front and false means it must
 * not run; {@link #shouldIntercept(TaskInfo)} turns that into "intercept this task".
 */
public abstract class BaseInterceptor {

    protected final Context context;

    protected BaseInterceptor(Context context) {
        this.context = context;
    }

    /**
     * With true, the task the rule holds back for a later check, if it must be intercepted now,
     * or null; with false, the task in front was left and the rule lets go of it (returns null).
     */
    public abstract TaskInfo nextTask(boolean determine);

    /** The rule's verdict on the task: true when it may stay in front, false when it must not run. */
    protected abstract boolean shouldBlock(TaskInfo taskInfo);

    /** True when the task must be intercepted, that is when the rule does not let it run. */
    public boolean shouldIntercept(TaskInfo taskInfo) {
        // The negation is the whole contract: a subclass that answers true from shouldBlock is
        // never intercepted.
        return !shouldBlock(taskInfo);
    }
}
