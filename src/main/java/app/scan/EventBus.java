/*
 * A singleton fan-out whose subscriber list is guarded by the shared LOCK. post copies the list
 * under the lock and delivers outside it, so a subscriber may change the list during delivery;
 * such changes take effect from the next post. An exception thrown by a subscriber propagates, and
 * the subscribers after it are skipped.
 */
package app.scan;

import android.content.BroadcastReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * The process-wide bus of engine events (for example ScheduledEvent when an update is
 * scheduled). Posted events go to the subscribers in the order they subscribed. A subscriber that
 * listens to system broadcasts keeps its receiver here, so that a reset can unregister it while
 * holding LOCK.
 */
public final class EventBus {
    /** Guards the subscribers and the receiver. */
    public static final Object LOCK = new Object();
    private static final EventBus INSTANCE = new EventBus();

    /** Receives every posted event. */
    public interface Subscriber {
        void onEvent(Object event);
    }

    /**
     * The list is public, so code that adds or removes subscribers must hold LOCK, or post's copy
     * can race with the change.
     */
    public final List<Subscriber> subscribers = new ArrayList<>();
    /** The receiver registered on the application context on behalf of subscribers, or null. */
    public BroadcastReceiver receiver;

    private EventBus() {
    }

    public static EventBus getInstance() {
        return INSTANCE;
    }

    /** Hands the event to each subscriber, on the calling thread. */
    public void post(Object event) {
        List<Subscriber> current;
        synchronized (LOCK) {
            current = new ArrayList<>(subscribers);
        }
        for (Subscriber subscriber : current) {
            subscriber.onEvent(event);
        }
    }
}
