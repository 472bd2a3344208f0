/*
 * Keeps a process-wide singleton set of listeners and ties one system connectivity receiver to it.
 * The receiver is registered when the set goes from empty to one listener, and unregistered when
 * the set becomes empty again. Both changes run under the shared static lock, so checking the set
 * and starting or stopping the receiver happen as one step.
 */
package common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import androidx.core.content.ContextCompat;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.concurrent.CopyOnWriteArraySet;

import app.scan.ConnectivityReceiver;
import app.scan.ProtectionStateTracker;

/**
 * Keeps the listeners that wait for a change of network state. While at least one listener is
 * registered, a ConnectivityReceiver is registered with the system; while protection runs it
 * passes every change on as the network type of {@link ProtectionStateTracker#getNetworkType(Context)} (0 not connected,
 * 1 connected, 4 roaming).
 */
public final class ReceiverRegistry {

    /** Hears of a change of network state. */
    public interface NetworkListener {
        void onStateChanged(int networkType);
    }

    /** Held while the listeners are iterated or changed. */
    public static final Object lock = new Object();

    private static final ReceiverRegistry instance = new ReceiverRegistry();

    /**
     * The registered listeners. A copy-on-write set, so a listener may unregister itself while it
     * is being called.
     */
    public final CopyOnWriteArraySet<NetworkListener> listeners = new CopyOnWriteArraySet<>();

    private BroadcastReceiver connectivityReceiver;

    private ReceiverRegistry() {
    }

    public static ReceiverRegistry getInstance() {
        return instance;
    }

    /**
     * Adds a listener. The first listener starts the connectivity receiver.
     *
     * @return true if the listener was not registered yet
     */
    public boolean register(NetworkListener listener) {
        if (listener == null) {
            return false;
        }
        synchronized (lock) {
            // A duplicate add returns false and leaves the receiver as it is. A null listener was
            // already refused above, without taking the lock.
            boolean added = listeners.add(listener);
            if (added && connectivityReceiver == null) {
                startReceiver();
            }
            return added;
        }
    }

    /**
     * Removes a listener. When none is left, the connectivity receiver is stopped.
     *
     * @return true if the listener was registered
     */
    public boolean unregister(NetworkListener listener) {
        synchronized (lock) {
            boolean removed = listeners.remove(listener);
            // The receiver is stopped whenever the set is empty afterwards, even if this listener
            // was never registered; removed is still false in that case.
            if (listeners.isEmpty() && connectivityReceiver != null) {
                stopReceiver();
            }
            return removed;
        }
    }

    private void startReceiver() {
        connectivityReceiver = new ConnectivityReceiver();
        // Registered on the application context and not exported to other apps.
        ContextCompat.registerReceiver(MobileSecurityApplication.getAppContext(), connectivityReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void stopReceiver() {
        try {
            MobileSecurityApplication.getAppContext().unregisterReceiver(connectivityReceiver);
        } catch (IllegalArgumentException ignored) {
            // Already unregistered.
        }
        // Cleared even if unregistering threw, so the next first listener starts a fresh receiver.
        connectivityReceiver = null;
    }
}
