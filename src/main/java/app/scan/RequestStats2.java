/*
 * Gathers four separate counter objects and flattens them into one JSON object. The top level
 * holds the totals and a histogram, "error_summary" holds the failure kinds, and "return_codes"
 * holds the HTTP statuses. The fields are public and are written elsewhere. toJson only reads
 * them, takes no lock and resets nothing.
 */
package app.scan;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Telemetry of the scanbox back end: request totals, the histogram of successful sizes, the
 * failure kinds and the HTTP status codes received.
 */
public final class RequestStats2 {
    /** Request, byte, error, timeout and success totals. */
    public final RequestTotals requestTotals = new RequestTotals();

    /** Histogram of the successful requests' sizes. */
    public final LatencyHistogram successSizes = new LatencyHistogram();

    /** Failure kinds of all requests. */
    public final NetworkStats failureStats = new NetworkStats();

    /** HTTP status codes received. */
    public final ClientStats clientStats = new ClientStats();

    /**
     * Keys match those TelemetryReport.parseJson reads back under "scanbox".
     */
    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("total_queries", requestTotals.requestCount);
        json.put("tx_bytes", requestTotals.bytesSent);
        json.put("rx_bytes", requestTotals.bytesReceived);
        json.put("total_errors", requestTotals.errorCount);
        json.put("timeouts", requestTotals.timeoutCount);
        // successCount is written under "skeleton_queries". The next key, "rtt_hist", holds
        // successSizes, the histogram of successful request sizes.
        json.put("skeleton_queries", requestTotals.successCount);
        json.put("rtt_hist", successSizes.toJson());

        JSONObject errors = new JSONObject();
        // Failure kinds are read from failureStats, not from requestTotals.failureTotals. The last
        // one, httpErrors, is sent as "scan_returned_error".
        errors.put("cancelled", failureStats.cancelled);
        errors.put("cant_connect", failureStats.cantConnect);
        errors.put("server_not_trusted", failureStats.serverNotTrusted);
        errors.put("no_content", failureStats.noContent);
        errors.put("unexpected_100", failureStats.unexpected100);
        errors.put("unexpected_close", failureStats.unexpectedClose);
        errors.put("malformed_reply", failureStats.malformedReply);
        errors.put("read_timeout", failureStats.readTimeout);
        errors.put("scan_returned_error", failureStats.httpErrors);
        json.put("error_summary", errors);

        JSONObject codes = new JSONObject();
        codes.put("100", clientStats.status100);
        codes.put("200", clientStats.status200);
        codes.put("202", clientStats.status202);
        codes.put("204", clientStats.status204);
        // Each status key is a string. status5xx is sent under "5xx" and statusOther under
        // "unknown".
        codes.put("399", clientStats.status399);
        codes.put("400", clientStats.status400);
        codes.put("401", clientStats.status401);
        codes.put("408", clientStats.status408);
        codes.put("413", clientStats.status413);
        codes.put("429", clientStats.status429);
        codes.put("503", clientStats.status503);
        codes.put("5xx", clientStats.status5xx);
        codes.put("unknown", clientStats.statusOther);
        json.put("return_codes", codes);
        // Any put that fails throws JSONException out of toJson, and no partial object is
        // returned.
        return json;
    }
}
