/*
 * Sends form-style POST requests through HttpURLConnection and remembers the last connection for
 * disconnect. post gets a connection from openConnection, which sets timeouts and the content
 * type, writes any map as the body, stores the connection, connects and hands it back for the
 * caller to read. post and disconnect lock the same instance, so disconnect waits for a running
 * post to return.
 */
package app.scan;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public final class HttpPoster {
    private HttpURLConnection connection;

    public final synchronized HttpURLConnection post(URL url) throws IOException {
        return post(url, null);
    }

    public final synchronized HttpURLConnection post(URL url, Map<String, String> map) throws IOException {
        HttpURLConnection openConnection = openConnection(url);
        openConnection.setRequestMethod("POST");
        openConnection.setDoOutput(true);
        openConnection.setDoInput(true);
        // A null or empty map sends no body at all.
        if (map != null && map.size() > 0) {
            OutputStreamWriter outputStreamWriter = null;
            try {
                outputStreamWriter = new OutputStreamWriter(openConnection.getOutputStream(), "UTF-8");
                String str = "";
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    // Pairs are written without encoding; str is empty before the first pair and &
                    // after it, so {a=1, b=2} becomes a=1&b=2 in the map's iteration order.
                    outputStreamWriter.write(String.format("%s%s=%s", new Object[]{str, entry.getKey(), entry.getValue()}));
                    str = "&";
                }
                outputStreamWriter.flush();
            } catch (Throwable th) {
                if (outputStreamWriter != null) {
                    try {
                        outputStreamWriter.close();
                    } catch (IOException e) {
                        e.getMessage();
                    }
                }
                // The writer is closed, dropping any close failure, before the original error
                // propagates.
                throw th;
            }
            try {
                outputStreamWriter.close();
            } catch (IOException e) {
                e.getMessage();
            }
        }
        this.connection = openConnection;
        openConnection.connect();
        return openConnection;
    }

    public static HttpURLConnection openConnection(URL url) throws IOException {
        try {
            HttpURLConnection openConnection = (HttpURLConnection) url.openConnection();
            // Reads wait up to 240 000 ms (4 minutes) and connecting up to 180 000 ms (3 minutes).
            openConnection.setReadTimeout(240000);
            openConnection.setConnectTimeout(180000);
            openConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            return openConnection;
        } catch (Exception e) {
            // Any failure, such as a non-HTTP URL failing the cast, reaches the caller as an
            // IOException.
            throw new IOException("Exception happened during FSSslSocketFactory initialization", e);
        }
    }

    public final synchronized void disconnect() {
        if (this.connection != null) {
            this.connection.disconnect();
        }
    }
}
