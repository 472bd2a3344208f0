/*
 * Defines a Binder-based log callback. Its Stub is a Binder that returns itself from asBinder and
 * adds no transaction handling of its own.
 */
package app.scan;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Hears the scan engine's log records: priority (android.util.Log levels), tag and message.
 */
public interface LogListener extends IInterface {

    void onLog(int priority, String tag, String message);

    /** A listener in the app's own process. */
    abstract class Stub extends Binder implements LogListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
