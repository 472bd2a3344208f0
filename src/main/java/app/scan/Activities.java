package app.scan;

import com.telteno.activitymonitor.TaskInfo;

/**
 * A source of foreground-activity events (the accessibility service is the one in use). One
 * listener at a time hears of each activity that comes to the front.
 */
public interface Activities {

    /** Hears of the tasks that come to the front, and of the tasks app control blocks. */
    interface Listener {
        /** A new activity came to the front. */
        void onTaskChanged(TaskInfo taskInfo);

        /** The task must be blocked (for example, its app ran out of time while it was shown). */
        void onTaskBlocked(TaskInfo taskInfo);
    }

    /** Makes the listener the one that hears of the events; true when it is registered. */
    boolean register(Listener listener);

    /** Stops the events; true when done. */
    boolean unregister();

    /** Whether events can arrive: a listener is registered and the event source is enabled. */
    boolean isAccessibilityEnabled();
}
