/*
 * A blocking HTTP GET client for the update server. A caller builds a URL with buildUrl from
 * already-encoded parameters and opens it through transport. It then passes the connection to
 * openResponseStream, which performs the request and records the status in transferStatus.
 * transport remembers the last connection it opened, so shutdown can disconnect it and make every
 * later openConnection fail. The flag is never cleared, so the client is not reusable after a
 * shutdown.
 */
package app.scan;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;

/**
 * Client of the update server: {@link #request} builds the URL and parameters of each message
 * type, {@link #transport} opens the connections, and {@link #openResponseStream} reads the answer
 * and keeps its HTTP status in {@link #transferStatus}. The calls block: make them off the main
 * thread.
 */
public final class RegistrationClient {
    /**
     * Used for both connect and read, so a stalled read also fails after 60 seconds.
     */
    private static final int TIMEOUT_MS = 60000;

    /** Builds the URLs and parameters of the update-server messages. */
    public final UpdateRequestBuilder request;

    /** Opens the connections to the update server. */
    public final Transport transport = new Transport();

    /** HTTP status of the last answer read by {@link #openResponseStream}, -1 before any. */
    public volatile int transferStatus = -1;

    public RegistrationClient(Context context) {
        this.request = new UpdateRequestBuilder(context);
    }

    /**
     * Appends the parameters to a URL as its query. The values must already be URL-encoded (see
     * {@link UpdateRequestBuilder#encodeParams}); they are written in key order.
     */
    public static String buildUrl(String baseUrl, Hashtable<String, String> encodedParams) {
        // A null or empty map returns the base URL unchanged, without a trailing '?'.
        if (encodedParams == null || encodedParams.isEmpty()) {
            return baseUrl;
        }
        StringBuilder url = new StringBuilder(baseUrl);
        // A base that already has a query is continued with '&'. For example, "h/u?x=1" with {b=2,
        // a=1} gives "h/u?x=1&a=1&b=2". The TreeMap copy puts the keys in sorted order instead of
        // the Hashtable's arbitrary order.
        char separator = baseUrl.indexOf('?') < 0 ? '?' : '&';
        for (Map.Entry<String, String> param : new TreeMap<>(encodedParams).entrySet()) {
            url.append(separator).append(param.getKey()).append('=').append(param.getValue());
            separator = '&';
        }
        return url.toString();
    }

    /**
     * Sends the request of the connection and returns the body of a 200 answer. Any other status
     * gives null, after the connection is closed. The status is kept in {@link #transferStatus}
     * either way.
     */
    public InputStream openResponseStream(HttpURLConnection connection) throws IOException {
        // getResponseCode sends the request if it has not been sent yet. This is where the call
        // blocks and where network errors are thrown.
        int status = connection.getResponseCode();
        this.transferStatus = status;
        // Only exactly 200 counts, so a 204 or 304 also gives null. The returned stream is the
        // caller's to close.
        if (status == HttpURLConnection.HTTP_OK) {
            return connection.getInputStream();
        }
        connection.disconnect();
        return null;
    }

    /** Opens the connections to the update server and can cut the open one off. */
    public static final class Transport {
        private HttpURLConnection current;
        /**
         * A one-way flag: once shutdown sets it, nothing clears it.
         */
        private boolean shutDown;

        Transport() {
        }

        /**
         * Opens a GET connection to the URL.
         *
         * @throws IOException if the transport was shut down or the connection cannot be opened
         */
        public synchronized HttpURLConnection openConnection(URL url) throws IOException {
            if (shutDown) {
                throw new IOException("transport is shut down");
            }
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("GET");
            connection.setUseCaches(false);
            // Only the newest connection is remembered. An earlier one that is still open is not
            // closed by shutdown.
            current = connection;
            return connection;
        }

        /** Closes the connection in use, if any, and refuses new ones. */
        public synchronized void shutdown() {
            shutDown = true;
            if (current != null) {
                current.disconnect();
                current = null;
            }
        }
    }
}
