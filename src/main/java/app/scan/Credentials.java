/*
 * Holds the upload request headers in one static map, with a list of listeners. A null map means
 * none are known, while an empty map means none are needed. set and get copy the map in both
 * directions, so callers never share it. clear drops the map and then tells every listener,
 * outside the lock.
 */
package app.scan;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The request headers that authorise uploads to the analytics service. They arrive with the
 * Doorman reply (see AppState.configureAnalytics). When the service refuses them (HTTP 401 or 403)
 * they are cleared and every listener is asked to fetch new ones.
 */
public final class Credentials {

    /**
     * Told when the stored credentials were refused and new ones have to be fetched.
     */
    public interface Listener {
        void refresh();
    }

    /**
     * A copy-on-write list, so clear can walk it while other threads add listeners.
     */
    private static final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    /** Null while no credentials are known. */
    private static HashMap<String, String> headers = null;

    private Credentials() {
    }

    public static void addListener(Listener listener) {
        if (listener != null) {
            // addIfAbsent keeps a listener from being told twice when it registers again.
            listeners.addIfAbsent(listener);
        }
    }

    /**
     * Stores a copy of the headers; null stores an empty set, which means the service asks for
     * none.
     */
    static synchronized void set(HashMap<String, String> newHeaders) {
        // Storing an empty map for null keeps null reserved for the state where nothing is known.
        headers = newHeaders != null ? new HashMap<>(newHeaders) : new HashMap<String, String>();
    }

    /**
     * A copy of the current headers, or null while there are none.
     */
    static synchronized HashMap<String, String> get() {
        return headers != null ? new HashMap<>(headers) : null;
    }

    /**
     * Forgets the refused headers, so nothing is uploaded until new ones arrive, and asks the
     * listeners to fetch them.
     */
    public static void clear() {
        // Only the reset holds the lock. Listeners run after it is released, so a listener can
        // call set at once without deadlocking.
        synchronized (Credentials.class) {
            headers = null;
        }
        Logger.warn("Upstream.Credentials", "Credentials refused, asking for new ones");
        for (Listener listener : listeners) {
            listener.refresh();
        }
    }
}
