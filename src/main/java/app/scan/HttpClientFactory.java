/*
 * Instances carry no state, and the work is in the static createConnection. openConnection
 * prepares the connection without contacting the server, leaving the method, headers and body to
 * the caller.
 */
package app.scan;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens the HTTP(S) connections of the server clients (Doorman, CCR): each connection carries the
 * client's User-Agent, has fixed timeouts and is ready to send a request body. The clients hold an
 * instance so that all their requests go through one factory.
 */
public final class HttpClientFactory {
    private static final int CONNECT_TIMEOUT_MS = 15 * 1000;
    private static final int READ_TIMEOUT_MS = 30 * 1000;

    private HttpClientFactory() {
    }

    public static HttpClientFactory create() {
        return new HttpClientFactory();
    }

    /**
     * Opens a connection to the URL. The caller sets the method and headers, writes the body and
     * disconnects.
     */
    public static HttpURLConnection createConnection(URL url, String userAgent) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        // Caches are off, so each request reaches the server. Output is enabled on every
        // connection because the callers write request bodies.
        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setDoOutput(true);
        // A null user agent leaves the platform's default User-Agent header in place.
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }
}
