// Stand-in (not Google's class): the listener types of Play services' API client, under the names the first commit's GMS client code uses.
package app.scan;

/** The listeners a client of a Play services API is built with. */
public interface ApiClient {
    /**
     * Empty here; Play services' ConnectionCallbacks declares onConnected and
     * onConnectionSuspended.
     */
    interface ConnectionCallbacks {
    }

    interface OnConnectionFailedListener {
    }
}
