/*
 * Fans messages out to listeners, with a waiting list. addMessage delivers to a snapshot of the
 * listeners or, when there are none, queues the text in pending. register drains that queue into
 * the first listener that arrives. Both lists are guarded by this object's monitor, and every
 * onResult call happens after the lock is released.
 */
package app.scan;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the messages that the service provider pushes to the user ("message_to_user", stored by
 * MessageToUserHandler) and hands each one to the registered listeners. A message that arrives
 * before any listener is registered waits here and is handed over on registration, so a push
 * that comes in while protection starts is not lost.
 */
public final class PrimaryStore {
    private final Context context;
    private final List<ResultListener> listeners = new ArrayList<>();
    private final List<String> pending = new ArrayList<>();

    public PrimaryStore(Context context) {
        this.context = context;
    }

    /** Adds a listener (once) and hands it the messages that waited for one. */
    public void register(ResultListener listener) {
        List<String> waiting;
        synchronized (this) {
            // A listener that is already present is ignored, so registering twice never delivers a
            // message twice.
            if (listener == null || listeners.contains(listener)) {
                return;
            }
            listeners.add(listener);
            // The waiting messages go only to this first listener. pending is cleared here, so
            // listeners registered later never see them.
            waiting = new ArrayList<>(pending);
            pending.clear();
        }
        // Delivery runs outside the lock, so a listener may call register or addMessage from
        // onResult without blocking on this monitor.
        for (String message : waiting) {
            listener.onResult(message);
        }
    }

    /** Stores a message and hands it to every listener, or keeps it until one registers. */
    public void addMessage(String message) {
        List<ResultListener> current;
        synchronized (this) {
            if (listeners.isEmpty()) {
                pending.add(message);
                return;
            }
            current = new ArrayList<>(listeners);
        }
        for (ResultListener listener : current) {
            listener.onResult(message);
        }
    }
}
