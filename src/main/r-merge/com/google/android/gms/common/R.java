package com.google.android.gms.common;

/**
 * The app's own classes that its code names inside com.google.android.gms.common.R; the build
 * merges them into the R that aapt makes for this package.
 */
public final class R {
    /**
     * Telemetry of the LORSP/FRS look-ups: queries, bytes sent (ˎ) and received (ˋ), errors,
     * timeouts and the round-trip time histogram.
     */
    public static final class if_ {
        /** Queries made. */
        public long ˏ;

        /** Bytes sent. */
        public long ˎ;

        /** Bytes received. */
        public long ˋ;

        /** Queries that ended in an error. */
        public long ॱ;

        /** Queries that timed out. */
        public long ˊ;

        /** Histogram of the round-trip times in ms. */
        public final app.scan.LatencyHistogram ʼ = new app.scan.LatencyHistogram();

        /** The JSON that TelemetryReport.parseJson reads back under "lorsp_frs". */
        public final org.json.JSONObject ˋ() throws org.json.JSONException {
            org.json.JSONObject json = new org.json.JSONObject();
            json.put("queries", ˏ);
            json.put("tx_bytes", ˎ);
            json.put("rx_bytes", ˋ);
            json.put("errors", ॱ);
            json.put("timeouts", ˊ);
            json.put("rtt_hist", ʼ.toJson());
            return json;
        }
    }
}
