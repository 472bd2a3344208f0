/*
 * Wraps HttpURLConnection for two kinds of exchange that share the cancel flag and the current
 * connection. execute POSTs a UTF-8 text body, gzipped when compress is set, and maps the status
 * to a small number. upload and get both go through exchange, which resets the per-exchange
 * fields, sends a file or nothing, and reports a RequestOutcome. Results stay in public fields for
 * the caller to read after the call returns. cancel may come from another thread: it sets the
 * volatile flag and disconnects the open connection, so the blocked read or write fails and the
 * call ends as CANCELLED or 103.
 */
package app.scan;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

/**
 * One HTTP exchange of the scan engine over HttpURLConnection. Two uses: a POST of a text body to
 * a fixed URL (execute: 0 for HTTP 200, 102 when the session was refused with 401, 100 for any
 * other answer; an I/O failure throws), and the scanbox exchanges (upload of a file and get),
 * which report a {@link RequestOutcome} and keep the status code, the reply headers and body.
 */
public class HttpRequest {

    /** How an upload or get ended. */
    public enum RequestOutcome {
        /**
         * Each outcome carries a short readable label in its own field, separate from the constant
         * name.
         */
        OK("ok"),
        READ_TIMEOUT("read timeout"),
        CANCELLED("cancelled"),
        NO_CONTENT("no content"),
        UNEXPECTED_100("unexpected 100"),
        UNEXPECTED_CLOSE("unexpected close"),
        MALFORMED_REPLY("malformed reply"),
        CANT_CONNECT("can't connect"),
        SERVER_NOT_TRUSTED("server not trusted");

        public final String label;

        RequestOutcome(String label) {
            this.label = label;
        }
    }

    /**
     * Upper bound on the connect timeout: execute uses the smaller of this and its own timeout, so
     * a 5000 ms request connects within 5000 ms and a 120000 ms one within 15000 ms.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    /**
     * The read timeout of the scanbox exchanges, which the no-argument constructor passes in as
     * timeoutMs.
     */
    private static final int SCANBOX_TIMEOUT_MS = 60000;

    // --- POST to a fixed URL (execute) ---
    private final URL url;
    private final int timeoutMs;
    private final String contentType;
    private final Map<String, String> requestHeaders;
    /** The reply body of execute. */
    public final StringBuilder responseBody = new StringBuilder();
    /** The reply headers of execute, by lower-case name. */
    public Map<String, List<String>> responseHeaders;
    /**
     * Stays -1 until the first execute reads a status.
     */
    public int responseCode = -1;
    /** Wall-clock times of the exchange, and the reply's Expires time (0 when absent). */
    public long startTime;
    public long endTime;
    public long expireTime;
    /**
     * Reset at the start of each execute, and set only when a SocketTimeoutException ends it.
     */
    public boolean timedOut;

    // --- scanbox exchanges (upload, get) ---
    public int attempt;
    public String userAgent;
    /** Whether the uploaded file is sent gzip-compressed. */
    public boolean compress;
    /** Whether HTTPS certificates are checked (the platform check); false is not supported. */
    public boolean verifyTls = true;
    /** The service URL the last upload was meant for. */
    public String path;
    public final Map<String, String> extraHeaders = new HashMap<>();
    /** True while an interrupted upload is to be continued; uploads here always start anew. */
    public boolean resumed;
    /**
     * Reset at the start of every exchange. bytesSent grows by each buffer read from the file, so
     * with compression it counts file bytes before gzip, not bytes on the wire.
     */
    public long bytesSent;
    public long receivedBytes;
    public long elapsed;
    /** The HTTP codes received since the caller last cleared the list. */
    public final List<Integer> pendingCodes = new ArrayList<>();
    /**
     * exchange resets this first, so an exchange that fails before a status arrives leaves -1.
     */
    public int statusCode = -1;
    /** Reply headers by name, looked up without regard to case. */
    public final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    public byte[] body;

    /**
     * volatile because cancel runs on another thread than execute or exchange. Once set it is
     * never cleared, so every later call returns at once.
     */
    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;

    /** A request for the scanbox exchanges. */
    public HttpRequest() {
        // The URL, content type and headers are null, so execute, which opens url, must not be
        // called on an instance made this way.
        this(null, SCANBOX_TIMEOUT_MS, null, null, null, false);
    }

    /**
     * A POST of a body to url with the given timeouts, content type and headers; the last value
     * says whether the body is sent gzip-compressed.
     */
    public HttpRequest(URL url, int timeoutMs, String contentType, Map<String, String> headers, String userAgent, boolean compress) {
        this.url = url;
        this.timeoutMs = timeoutMs;
        this.contentType = contentType;
        this.requestHeaders = headers;
        this.userAgent = userAgent;
        this.compress = compress;
    }

    /**
     * POSTs the body. Returns 0 for 200, 102 for 401, 103 when cancelled, 100 for anything else;
     * the reply is in responseBody and responseHeaders. The flags are not used.
     */
    public int execute(String requestBody, int flags) throws IOException {
        // A cancel before the call skips the network entirely.
        if (cancelled) {
            return 103;
        }
        // Clears the reply of an earlier execute, so responseBody holds only this exchange.
        responseBody.setLength(0);
        timedOut = false;
        startTime = System.currentTimeMillis();
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Published before any blocking step, so that cancel can disconnect it.
        connection = conn;
        try {
            conn.setConnectTimeout(Math.min(timeoutMs, CONNECT_TIMEOUT_MS));
            conn.setReadTimeout(timeoutMs);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            if (contentType != null) conn.setRequestProperty("Content-Type", contentType);
            if (userAgent != null) conn.setRequestProperty("User-Agent", userAgent);
            if (requestHeaders != null) {
                for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // The body is encoded, then gzipped when compress is set. The fixed length is taken
            // from the bytes actually sent, so Content-Length matches the compressed size.
            byte[] data = requestBody.getBytes(StandardCharsets.UTF_8);
            if (compress) {
                conn.setRequestProperty("Content-Encoding", "gzip");
                data = StreamUtils.gzip(data);
            }
            conn.setFixedLengthStreamingMode(data.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(data);
            }
            // getResponseCode blocks until the status line arrives. A timeout here or during the
            // write sets timedOut and rethrows.
            responseCode = conn.getResponseCode();
            responseHeaders = lowerCaseKeys(conn.getHeaderFields());
            // Statuses of 400 and up carry their body on the error stream; all others use the
            // input stream.
            byte[] reply = StreamUtils.readBytes(responseCode >= 400 ? conn.getErrorStream() : conn.getInputStream());
            responseBody.append(new String(reply, StandardCharsets.UTF_8));
            // Gives 0 when Expires is absent or does not parse.
            expireTime = parseHttpDate(conn.getHeaderField("Expires"));
        } catch (SocketTimeoutException e) {
            timedOut = true;
            throw e;
        } finally {
            // Runs on success and on every exception, so endTime, the disconnect and the cleared
            // connection hold for every exit.
            endTime = System.currentTimeMillis();
            conn.disconnect();
            connection = null;
        }
        // Checked after the exchange, so a cancel that arrives after the status was read still
        // yields 103. Otherwise 200 gives 0, 401 gives 102, and 500 or 302 gives 100.
        if (cancelled) return 103;
        if (responseCode == 200) return 0;
        if (responseCode == 401) return 102;
        return 100;
    }

    /** POSTs the file as application/octet-stream to the address. */
    public RequestOutcome upload(URI address, java.io.File file) {
        return exchange(address, file);
    }

    /** GETs the address. */
    public RequestOutcome get(URI address) {
        return exchange(address, null);
    }

    /** Stops the exchange in progress (its connection is closed) and any later one. */
    public void cancel() {
        cancelled = true;
        HttpURLConnection conn = connection;
        // The field is read once into a local, so a concurrent finally that sets connection to
        // null cannot intervene between the check and the call.
        if (conn != null) conn.disconnect();
    }

    /**
     * True when every character c of the value lies strictly between min and max and is none of
     * the forbidden ones.
     */
    public static boolean hasAllowedChars(String value, int min, int max, String forbidden) {
        // An empty value passes. Example with min 32, max 127 and forbidden ": the letter a (97)
        // passes, a space (32) fails because both bounds are exclusive, and " fails as forbidden.
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c <= min || c >= max || forbidden.indexOf(c) >= 0) {
                return false;
            }
        }
        return true;
    }

    private RequestOutcome exchange(URI address, java.io.File file) {
        // The per-exchange results are reset before the cancel check, so even a cancelled call
        // shows -1, no headers and a null body.
        attempt++;
        statusCode = -1;
        headers.clear();
        body = null;
        bytesSent = 0L;
        receivedBytes = 0L;
        long start = System.currentTimeMillis();
        if (cancelled) {
            return RequestOutcome.CANCELLED;
        }
        HttpURLConnection conn;
        try {
            // toURL throws IllegalArgumentException for a URI that is not absolute, and
            // MalformedURLException (an IOException) when no handler fits. Both count as
            // CANT_CONNECT.
            conn = (HttpURLConnection) address.toURL().openConnection();
        } catch (IOException | IllegalArgumentException e) {
            return RequestOutcome.CANT_CONNECT;
        }
        connection = conn;
        try {
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(timeoutMs);
            if (conn instanceof HttpsURLConnection && !verifyTls) {
                // The platform's certificate check is always kept.
                Logger.warn("Ultralight", "TLS verification cannot be switched off");
            }
            if (userAgent != null) conn.setRequestProperty("User-Agent", userAgent);
            for (Map.Entry<String, String> header : extraHeaders.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            if (file != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/octet-stream");
                // The gzip output length is not known ahead of time, so a compressed upload
                // streams in chunks (0 picks the default chunk size). An uncompressed one declares
                // the file length instead.
                if (compress) {
                    conn.setRequestProperty("Content-Encoding", "gzip");
                    conn.setChunkedStreamingMode(0);
                } else {
                    conn.setFixedLengthStreamingMode(file.length());
                }
                try {
                    try (InputStream in = new FileInputStream(file);
                         OutputStream raw = conn.getOutputStream();
                         OutputStream out = compress ? new GZIPOutputStream(raw) : raw) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            // Checked once per 8 KB buffer, so a cancel stops the upload between
                            // writes. Returning here still runs the outer finally, which
                            // disconnects.
                            if (cancelled) return RequestOutcome.CANCELLED;
                            out.write(buffer, 0, n);
                            bytesSent += n;
                        }
                    }
                } catch (java.net.ConnectException | java.net.UnknownHostException e) {
                    return RequestOutcome.CANT_CONNECT;
                }
            } else {
                conn.setRequestMethod("GET");
            }
            try {
                statusCode = conn.getResponseCode();
            } catch (java.net.ConnectException | java.net.UnknownHostException e) {
                return RequestOutcome.CANT_CONNECT;
            }
            // getResponseCode gives -1 when the reply is not valid HTTP.
            if (statusCode < 0) {
                return RequestOutcome.MALFORMED_REPLY;
            }
            // Every status read goes into pendingCodes, 100 included. The list is never cleared
            // here; the caller empties it.
            pendingCodes.add(statusCode);
            if (statusCode == 100) {
                return RequestOutcome.UNEXPECTED_100;
            }
            // Only the first value of each header is kept, and the null key of the status line is
            // dropped. The case-insensitive map lets headers.get("content-type") find
            // Content-Type.
            for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
                if (header.getKey() != null && header.getValue() != null && !header.getValue().isEmpty()) {
                    headers.put(header.getKey(), header.getValue().get(0));
                }
            }
            InputStream in = statusCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
            body = StreamUtils.readBytes(in);
            receivedBytes = body.length;
            // 204 is always NO_CONTENT. An empty 200 is NO_CONTENT only for a get; an upload
            // answered with an empty 200 is still OK.
            if (statusCode == 204 || (body.length == 0 && statusCode == 200 && file == null)) {
                return RequestOutcome.NO_CONTENT;
            }
            return RequestOutcome.OK;
        } catch (SocketTimeoutException e) {
            return RequestOutcome.READ_TIMEOUT;
        } catch (javax.net.ssl.SSLException e) {
            return RequestOutcome.SERVER_NOT_TRUSTED;
        } catch (InterruptedIOException e) {
            return RequestOutcome.CANCELLED;
        } catch (IOException e) {
            // A disconnect from cancel usually surfaces as a plain IOException, so the flag
            // decides between CANCELLED and UNEXPECTED_CLOSE.
            return cancelled ? RequestOutcome.CANCELLED : RequestOutcome.UNEXPECTED_CLOSE;
        } finally {
            // Runs for early returns as well, such as UNEXPECTED_100 or a cancel mid-upload.
            // elapsed covers the whole exchange from the reset onward.
            elapsed = System.currentTimeMillis() - start;
            conn.disconnect();
            connection = null;
        }
    }

    /**
     * The null key, which holds the status line, is dropped. Locale.US keeps lower-casing
     * independent of the device locale, which matters for the dotted and dotless i.
     */
    private static Map<String, List<String>> lowerCaseKeys(Map<String, List<String>> fields) {
        Map<String, List<String>> result = new HashMap<>();
        for (Map.Entry<String, List<String>> field : fields.entrySet()) {
            if (field.getKey() != null) {
                result.put(field.getKey().toLowerCase(Locale.US), field.getValue());
            }
        }
        return result;
    }

    private static long parseHttpDate(String value) {
        if (value == null) return 0L;
        try {
            // A new formatter is made on every call because SimpleDateFormat is not thread-safe.
            // The pattern reads the RFC 1123 form: day name, day, month name, year, time and zone.
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            Date date = format.parse(value);
            return date != null ? date.getTime() : 0L;
        } catch (ParseException e) {
            return 0L;
        }
    }
}
