/*
 * Bound service whose only job is a process-wide visibility flag: the system's first-bind and
 * last-unbind callbacks set and clear it, and isVisible reads it.
 */
package com.telteno.applicationcontrol;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound by the in-app browser while it is on screen. The accessibility service asks
 * {@link #isVisible()} so that the app's other screens shown over the browser count as the browser.
 */
public class SafeBrowserVisibilityService extends Service {
    /**
     * Volatile, so a read on another thread sees the latest bind or unbind at once.
     */
    private static volatile boolean visible;

    public static boolean isVisible() {
        return visible;
    }

    // The system calls onBind once for the first client and onUnbind once after the last one.
    @Override
    public IBinder onBind(Intent intent) {
        visible = true;
        // An empty Binder: clients need only the connection, not any methods.
        return new Binder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        visible = false;
        // false: the next bind calls onBind again, which sets the flag again.
        return false;
    }
}
