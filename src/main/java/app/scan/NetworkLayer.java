/*
 * Runs one POST per send call and turns the outcome into a RequestError. Transport failures and
 * special status codes map directly, and only a 200 reply is parsed, by readReply, into the
 * verdict fields that the getters return. One object can serve several sends: timings and statuses
 * gain an entry per exchange, while response, retryAfter and the reply fields hold the latest
 * values. cancel may be called from another thread, and it ends both the running exchange and
 * every later one.
 */
package app.scan;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLException;

/**
 * One metadata scan exchange with the scanbox ("scan/fso_rest", UltralightScanner): the file's
 * facts go as JSON in a POST, and the reply tells the verdict. The reply is a JSON object with an
 * optional "action" (a preview: "upload_skeleton_apk" asks for a skeleton APK,
 * "idle_scan_size_limit_exceeded" ends an idle scan) and a "result" object ("verdict": clean,
 * whitelisted, suspected, grayware or infected; "label" the detection name; "hits"; "report_id").
 * HTTP 399 also asks for a skeleton APK, 413 reports the idle size limit and 401 or 403 an expired
 * subscription.
 */
public class NetworkLayer {

    /** How the exchange ended. */
    public enum RequestError {
        OK("ok"),
        READ_TIMEOUT("read timeout"),
        SKELETON_APK_REQUIRED("skeleton apk required"),
        IDLE_SCAN_SIZE_LIMIT_EXCEEDED("idle scan size limit exceeded"),
        CANT_CONNECT("can't connect"),
        CANCELLED("cancelled"),
        NO_CONTENT("no content"),
        UNEXPECTED_CLOSE("unexpected close"),
        MALFORMED_REPLY("malformed reply"),
        SERVER_NOT_TRUSTED("server not trusted"),
        EXPIRED("expired");

        public final String label;

        RequestError(String label) {
            this.label = label;
        }
    }

    /** What the reply held, for the telemetry. */
    public enum ResponseState {
        PREVIEW_RESPONSE_EMPTY,
        PREVIEW_NO_ACTION_OR_RESULT,
        PREVIEW_RESPONSE_NOT_JSON,
        FINAL_NO_RESULT,
        FINAL_HAS_ACTION_NO_RESULT,
        FINAL_HAS_ACTION_WITH_RESULT,
        FINAL_RESPONSE_EMPTY,
        FINAL_RESPONSE_NOT_JSON
    }

    /** The HTTP side of the exchange. */
    public static final class Response {
        /**
         * Stays -1 until a status code has been read.
         */
        public int statusCode = -1;
        public long bytesSent;
        public long bytesReceived;
    }

    private final RequestConfig config;
    public final Response response = new Response();
    /** True when the server asked to start the byte count of an idle scan anew. */
    public boolean resetProgress;
    /** Duration of each exchange in milliseconds. */
    public final List<Long> timings = new ArrayList<>();
    /** The HTTP status codes received. */
    public final List<Integer> statuses = new ArrayList<>();
    public ResponseState responseState;

    private String verdict = "";
    private String label;
    private int hits;
    private String reportId;
    private String action;
    /**
     * Stays -1 when the header is absent or is not a plain number of seconds, for example when it
     * holds an HTTP date.
     */
    private long retryAfter = -1L;
    /**
     * Volatile because cancel runs on another thread while send blocks on the network.
     */
    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;

    public NetworkLayer(RequestConfig config) {
        this.config = config;
    }

    /** Sends the query about the target and reads the reply. */
    public RequestError send(FileEntry target, JSONObject query) {
        long start = System.currentTimeMillis();
        // This return comes before the try, so a call cancelled in advance adds nothing to
        // timings.
        if (cancelled) {
            return RequestError.CANCELLED;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) config.url.openConnection();
            // Published so that cancel can disconnect it while the request is in flight.
            connection = conn;
            // Connecting waits at most 15 s. A timeoutMs of 30000 gives 15000 to connect and 30000
            // to read, and a timeoutMs of 5000 gives 5000 to both.
            conn.setConnectTimeout(Math.min(config.timeoutMs, 15000));
            conn.setReadTimeout(config.timeoutMs);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", config.contentType != null ? config.contentType : "application/json; charset=utf-8");
            if (config.userAgent != null) conn.setRequestProperty("User-Agent", config.userAgent);
            if (config.headers != null) {
                // These are set after the defaults, so a Content-Type or User-Agent entry here
                // replaces them.
                for (java.util.Map.Entry<String, String> header : config.headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            byte[] body = query.toString().getBytes(StandardCharsets.UTF_8);
            // The body is compressed before its length is fixed, so the declared length and
            // bytesSent are the gzip size.
            if (config.compress) {
                conn.setRequestProperty("Content-Encoding", "gzip");
                body = StreamUtils.gzip(body);
            }
            // Streams the body without buffering it, so exactly body.length bytes must then be
            // written.
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            response.bytesSent = body.length;
            int code = conn.getResponseCode();
            response.statusCode = code;
            statuses.add(code);
            retryAfter = parseRetryAfter(conn.getHeaderField("Retry-After"));
            // Replies of 400 and above are read from the error stream, because HttpURLConnection
            // throws from getInputStream for them.
            byte[] reply = StreamUtils.readBytes(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
            response.bytesReceived = reply.length;
            // Cancellation takes priority over every status checked below.
            if (cancelled) return RequestError.CANCELLED;
            // Status codes are mapped before the body is read as JSON, so 399 and 413 need no
            // body. isSkeletonRequired and isIdleSizeExceeded also test these codes.
            if (code == 401 || code == 403) return RequestError.EXPIRED;
            if (code == 399) return RequestError.SKELETON_APK_REQUIRED;
            if (code == 413) return RequestError.IDLE_SCAN_SIZE_LIMIT_EXCEEDED;
            if (code == 204) {
                responseState = ResponseState.FINAL_RESPONSE_EMPTY;
                return RequestError.NO_CONTENT;
            }
            if (code != 200) {
                // Other codes (5xx, 429, 408) are judged by the caller from the status code.
                return RequestError.OK;
            }
            return readReply(new String(reply, StandardCharsets.UTF_8));
        } catch (SocketTimeoutException e) {
            return RequestError.READ_TIMEOUT;
        } catch (SSLException e) {
            return RequestError.SERVER_NOT_TRUSTED;
        } catch (ConnectException | UnknownHostException e) {
            return RequestError.CANT_CONNECT;
        } catch (IOException e) {
            // A read broken by cancel's disconnect throws an IOException, which is then reported
            // as CANCELLED rather than UNEXPECTED_CLOSE.
            return cancelled ? RequestError.CANCELLED : RequestError.UNEXPECTED_CLOSE;
        } finally {
            // The finally block runs on every path inside the try, including the returns, so each
            // attempt records its duration and drops its connection.
            timings.add(System.currentTimeMillis() - start);
            if (conn != null) conn.disconnect();
            // Cleared so that a later cancel does not disconnect a finished exchange.
            connection = null;
        }
    }

    private RequestError readReply(String text) {
        // A body of only whitespace is treated the same as a 204.
        if (text.trim().isEmpty()) {
            responseState = ResponseState.FINAL_RESPONSE_EMPTY;
            return RequestError.NO_CONTENT;
        }
        JSONObject json;
        try {
            json = new JSONObject(text);
        } catch (JSONException e) {
            responseState = ResponseState.FINAL_RESPONSE_NOT_JSON;
            return RequestError.MALFORMED_REPLY;
        }
        // optString with a null fallback leaves action null when the key is absent, and the state
        // choice below relies on that.
        action = json.optString("action", null);
        resetProgress = json.optBoolean("reset_progress", false);
        JSONObject result = json.optJSONObject("result");
        if (result == null) {
            // With no result, the action decides. For example, {"action":"upload_skeleton_apk"}
            // gives FINAL_HAS_ACTION_NO_RESULT and SKELETON_APK_REQUIRED. Only the action matters
            // here, because the status is already known to be 200.
            responseState = (action != null) ? ResponseState.FINAL_HAS_ACTION_NO_RESULT : ResponseState.FINAL_NO_RESULT;
            if (isSkeletonRequired()) return RequestError.SKELETON_APK_REQUIRED;
            if (isIdleSizeExceeded()) return RequestError.IDLE_SCAN_SIZE_LIMIT_EXCEEDED;
            return RequestError.OK;
        }
        // A reply with a result is OK and FINAL_HAS_ACTION_WITH_RESULT even without an action.
        // Callers learn of an action through isSkeletonRequired and isIdleSizeExceeded.
        responseState = ResponseState.FINAL_HAS_ACTION_WITH_RESULT;
        // The verdict fields are set only here, so a reply without a result leaves the values from
        // an earlier reply in place. Absent keys give "", null, 0 and null.
        verdict = result.optString("verdict", "");
        label = result.optString("label", null);
        hits = result.optInt("hits", 0);
        reportId = result.optString("report_id", null);
        return RequestError.OK;
    }

    /** Seconds the server asked to wait before the next request, or -1. */
    public long getRetryAfter() {
        return retryAfter;
    }

    /** The verdict of the reply ("" when none). */
    public String getVerdict() {
        return verdict;
    }

    public boolean isSkeletonRequired() {
        return "upload_skeleton_apk".equals(action) || response.statusCode == 399;
    }

    public boolean isIdleSizeExceeded() {
        return "idle_scan_size_limit_exceeded".equals(action) || response.statusCode == 413;
    }

    /** The detection name, or null. */
    public String getLabel() {
        return label;
    }

    /** How many times the server has seen the file. */
    public int getHits() {
        return hits;
    }

    public String getReportId() {
        return reportId;
    }

    /** Stops the exchange in progress and any later one. */
    public void cancel() {
        // The flag is set before disconnecting so that send sees it when the broken read returns.
        // connection is read once into a local because send may clear it in the meantime.
        cancelled = true;
        HttpURLConnection conn = connection;
        if (conn != null) conn.disconnect();
    }

    private static long parseRetryAfter(String value) {
        if (value == null) return -1L;
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

}
