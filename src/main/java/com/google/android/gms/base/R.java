package com.google.android.gms.base;

/**
 * The app's own classes that its code names inside com.google.android.gms.base.R. No library of
 * the app has this package, so aapt makes no R for it and the class lives here in full (as
 * androidx.appcompat.R does).
 */
public final class R {

    private R() {
    }

    /**
     * Telemetry of the MIND back end: request totals (ˊ), the size histogram (ˏ), the error
     * summary (ˋ) and the HTTP status codes received (ˎ).
     */
    public static final class If {
        /** Request, byte, error, timeout and skeleton-query totals. */
        public final aux ˊ = new aux();

        /** Histogram of the successful requests' sizes. */
        public final app.scan.LatencyHistogram ˏ = new app.scan.LatencyHistogram();

        /** Error kinds, HTTP errors and malformed reply details. */
        public final app.scan.ScanStats ˋ = new app.scan.ScanStats();

        /** HTTP status codes received. */
        public final app.scan.HttpCodeCounts ˎ = new app.scan.HttpCodeCounts();

        /** The JSON that TelemetryReport.parseJson reads back under "mind". */
        public final org.json.JSONObject ॱ() throws org.json.JSONException {
            org.json.JSONObject json = new org.json.JSONObject();
            json.put("total_queries", ˊ.ˋ);
            json.put("tx_bytes", ˊ.ˎ);
            json.put("rx_bytes", ˊ.ˊ);
            json.put("total_errors", ˊ.ॱ);
            json.put("timeouts", ˊ.ˏ);
            json.put("skeleton_queries", ˊ.ॱॱ);
            json.put("rtt_hist", ˏ.toJson());

            org.json.JSONObject errors = new org.json.JSONObject();
            errors.put("cancelled", ˋ.cancelled);
            errors.put("cant_connect", ˋ.cantConnect);
            errors.put("server_not_trusted", ˋ.serverNotTrusted);
            errors.put("no_content", ˋ.noContent);
            errors.put("expired", ˋ.expired);
            errors.put("unexpected_close", ˋ.unexpectedClose);
            errors.put("malformed_reply", ˋ.malformedReply);
            errors.put("read_timeout", ˋ.readTimeout);
            errors.put("scan_returned_error", ˋ.httpErrors);

            app.scan.ScanCounters details = ˋ.totals;
            org.json.JSONObject malformed = new org.json.JSONObject();
            malformed.put("preview_empty", details.previewResponseEmpty);
            malformed.put("preview_no_action_no_result", details.previewNoActionOrResult);
            malformed.put("preview_not_json", details.previewResponseNotJson);
            malformed.put("final_empty", details.finalResponseEmpty);
            malformed.put("final_no_result", details.finalNoResult);
            malformed.put("final_has_action_no_result", details.finalHasActionNoResult);
            malformed.put("final_has_action_has_result", details.finalHasActionWithResult);
            malformed.put("final_not_json", details.finalResponseNotJson);
            errors.put("malformed_reply_details", malformed);
            json.put("error_summary", errors);

            json.put("return_codes", ˎ.toJson());
            return json;
        }
    }

    /** Request totals of the MIND back end. */
    public static final class aux {
        /** Requests made. */
        public long ˋ;

        /** Bytes sent. */
        public long ˎ;

        /** Bytes received. */
        public long ˊ;

        /** Requests that ended in an error. */
        public long ॱ;

        /** Requests that timed out. */
        public long ˏ;

        /** Successful requests whose flag was set (skeleton queries). */
        public long ॱॱ;
    }
}
