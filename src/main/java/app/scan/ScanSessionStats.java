/*
 * Plain counters and two histograms that scan code fills in through public fields and then
 * serializes with toJson. Nothing here synchronizes the fields, so concurrent updaters must
 * coordinate among themselves.
 */
package app.scan;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Telemetry of the karma SDK scans: files scanned, lookups made, the two error counters and the
 * histograms of the lookups' sizes and times.
 */
public final class ScanSessionStats {
    /** Files scanned through the karma SDK (one per scan result that carries karma lookups). */
    public long sessionCount;

    /** Lookups made. */
    public long lookupCount;

    /** Errors of the karma SDK (persisted as "errors"). */
    public long pendingSessions;

    /** Initialization errors of the karma SDK (persisted as "initialization_errors"). */
    public long completedSessions;

    /** Histogram of the lookups' sizes (persisted as "error_codes"). */
    public final LatencyHistogram lookupSizes = new LatencyHistogram();

    /** Histogram of the lookups' round-trip times in ms (persisted as "rtt_hist"). */
    public final LatencyHistogram lookupTimes = new LatencyHistogram();

    /**
     * Keys match those TelemetryReport.parseJson reads back under "karma_sdk".
     */
    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Each counter's JSON key follows the persisted name given on its field, not the field's
        // own name. The histograms nest as the objects their own toJson returns.
        json.put("files_scanned", sessionCount);
        json.put("queries", lookupCount);
        json.put("errors", pendingSessions);
        json.put("initialization_errors", completedSessions);
        json.put("rtt_hist", lookupTimes.toJson());
        json.put("error_codes", lookupSizes.toJson());
        return json;
    }
}
