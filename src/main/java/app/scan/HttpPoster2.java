/*
 * Sends a string body by HTTP POST with 10-second connect and read timeouts, an optional
 * Content-Type, User-Agent and caller headers, and maps the status to one of the RESULT_
 * constants. Callers read the outcome from public fields: responseCode, the response body on 200,
 * durationMs and timedOut. The open connection is kept in activeConnection, set and cleared under
 * a lock so the finally block can disconnect it. An EOFException is retried recursively while
 * retries remain, other I/O failures are rethrown unchecked, and socket errors give
 * RESULT_TIMEOUT.
 */
package app.scan;

import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Custom class for HTTP POST operation.
 */
public final class HttpPoster2 {

    public static final int RESULT_OK = 1;

    /* An IO error or a general error occurred. */
    public static final int RESULT_ERROR = 3;

    /* An authentication error occurred for the given account. */
    public static final int RESULT_AUTHENTICATION_FAILED = 4;

    public static final int RESULT_TIMEOUT = 5;

    private final int timeout = 10 * 1000;

    /**
     * Set only after a 200; other outcomes leave any earlier body in place.
     */
    public StringBuilder response;
    public int responseCode;

    public long durationMs;
    /**
     * Set by a SocketTimeoutException and never cleared by post.
     */
    public boolean timedOut;
    public boolean verbose;

    private final URL url;

    private final Map<String, String> headers = new HashMap<>(3);

    private final String contentType;

    private final String userAgent;

    private HttpURLConnection activeConnection;

    public HttpPoster2(URL url, String contentType, Map<String, String> headers, String userAgent) {
        this.url = url;
        this.contentType = contentType;
        this.userAgent = userAgent;
        if (headers != null) {
            this.headers.putAll(headers);
        }
    }

    public int post(String postData, int retries) {
        long timeStart = System.currentTimeMillis();

        try {
            OutputStreamWriter writer = null;
            synchronized (this) {
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);

                if (contentType != null)
                    connection.setRequestProperty("Content-Type", contentType);

                if (!TextUtils.isEmpty(userAgent))
                    connection.setRequestProperty("User-Agent", userAgent);

                // Caller headers are set last, so a caller header named Content-Type or User-Agent
                // replaces the value set above.
                for (String s : headers.keySet())
                    connection.setRequestProperty(s, headers.get(s));

                activeConnection = connection;
            }

            HttpURLConnection connection = activeConnection;
            // The length is the byte count of the default-charset encoding, which the writer below
            // also uses. A character count would be wrong for multibyte text.
            connection.setFixedLengthStreamingMode(postData.getBytes().length);

            try {
                OutputStream output = connection.getOutputStream();
                writer = new OutputStreamWriter(output);

                writer.write(postData);
                writer.flush();
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        // Ignore
                    }
                }
            }

            responseCode = activeConnection.getResponseCode();
            final int result;

            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    result = RESULT_OK;
                    break;
                // 401 and 412 both count as authentication failures. Every other status, including
                // other 2xx codes, is RESULT_ERROR.
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                case HttpURLConnection.HTTP_PRECON_FAILED:
                    result = RESULT_AUTHENTICATION_FAILED;
                    break;
                default:
                    result = RESULT_ERROR;
                    break;
            }

            // Read response if request was successful
            if (result == RESULT_OK) {
                InputStream responseStream = activeConnection.getInputStream();
                String responseString = readStream(responseStream);
                response = new StringBuilder(responseString);
            }

            // Only a normal return records the duration; exception paths leave the earlier value.
            durationMs = connectionTimeMs(timeStart, System.currentTimeMillis());
            return result;
        } catch (NullPointerException e) {
            throw e;
        } catch (SocketTimeoutException e) {
            timedOut = true;
        } catch (SocketException e) {
            // Reported as RESULT_TIMEOUT below
        } catch (EOFException e) {
            // An EOFException starts a fresh post only above API 13 and while retries remain, so
            // retries of 2 allows at most three attempts. The inner call opens and clears its own
            // connection before this finally runs.
            if ((Build.VERSION.SDK_INT > 13) && (retries > 0))
                return post(postData, retries - 1);
            throw sneakyThrow(e);
        } catch (IOException e) {
            throw sneakyThrow(e);
        } finally {
            synchronized (this) {
                if (activeConnection != null) {
                    activeConnection.disconnect();
                    activeConnection = null;
                }
            }
        }
        // Reached only after a SocketTimeoutException or SocketException.
        return RESULT_TIMEOUT;
    }

    /**
     * Joins lines without separators, so line breaks in the body are lost. The reader uses the
     * platform default charset.
     */
    private static String readStream(InputStream inp) throws IOException {
        StringBuilder response = new StringBuilder(80);
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(inp));
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // Ignore exception
                }
            }
        }

        return response.toString();
    }

    /**
     * Clamps to 0 if the wall clock moved backwards during the request.
     */
    private static long connectionTimeMs(long startTimeMs, long endTimeMs) {
        long elapsedMs = endTimeMs - startTimeMs;
        return Math.max(0, elapsedMs);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
