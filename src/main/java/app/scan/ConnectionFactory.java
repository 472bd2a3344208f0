/*
 * Opens plain GET connections with fixed timeouts and caching turned off. They are built straight
 * on the URL, apart from any other transport's lifecycle.
 */
package app.scan;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens the connections of the promotion and software downloads, which run apart from the update
 * client's transport (a shutdown of that transport does not cut them off).
 */
final class ConnectionFactory {
    /**
     * 60,000 ms, used for both connecting and reading.
     */
    private static final int TIMEOUT_MS = 60000;

    private ConnectionFactory() {
    }

    /** A GET connection to the URL, not yet connected, with 60 s connect and read timeouts. */
    static HttpURLConnection create(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setRequestMethod("GET");
        // Caching is off, so every download fetches fresh bytes rather than a stored copy.
        connection.setUseCaches(false);
        return connection;
    }
}
