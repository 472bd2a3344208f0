/*
 * Routes the scan engine's messages to Logger. Plain messages go out as debug, and posted entries
 * are sorted by their Android log priority.
 */
package app.scan;

import android.util.Log;

/**
 * The scan engine's log: plain messages and posted log records go to Logger by their priority.
 */
public final class Common {

    private Common() {
    }

    public static void log(String tag, String message) {
        Logger.debug(tag, message);
    }

    public static void log(LogEntry entry) {
        // ERROR and ASSERT map to error, WARN to warn, and INFO, DEBUG and VERBOSE all to debug.
        if (entry.priority >= Log.ERROR) {
            Logger.error(entry.tag, entry.message);
        } else if (entry.priority == Log.WARN) {
            Logger.warn(entry.tag, entry.message);
        } else {
            Logger.debug(entry.tag, entry.message);
        }
    }
}
