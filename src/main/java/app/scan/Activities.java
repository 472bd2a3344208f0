package app.scan;

import com.telteno.activitymonitor.TaskInfo;

/**
 * A source of foreground-activity events (the accessibility service is the one in use). One
 * listener at a time hears of each activity that comes to the front.
 */
public interface Activities {

    /** Hears of the tasks that come to the front, and of the tasks app control checks again. */
    interface Listener {
        /** A new activity came to the front. */
        void onTaskChanged(TaskInfo taskInfo);

        /**
         * The task app control holds pending is due for its check again (InterceptionMonitor's
         * message 692); the listener asks the monitor's nextTask(true) whether it must be blocked.
         */
        void onTaskBlocked(TaskInfo taskInfo);
    }

    /** Makes the listener the one that hears of the events; true when it is registered. */
    boolean register(Listener listener);

    /** Stops the events; true when done. */
    boolean unregister();

    /** Whether events can arrive: a listener is registered and the event source is enabled. */
    boolean isAccessibilityEnabled();
}
