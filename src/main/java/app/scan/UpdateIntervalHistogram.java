/*
 * Plain public counters, one per interval bucket, that callers increment directly; toJson writes
 * each counter under its bucket's lower bound.
 */
package app.scan;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Histogram of the intervals between idle scans, in doubling hour buckets with exclusive upper
 * bounds (1, 2, 4, 8 and 16 h) and an open last bucket.
 */
public final class UpdateIntervalHistogram {
    /** Intervals under 1 h (including negative ones). */
    public long under1h;

    /** Intervals from 1 h to under 2 h. */
    public long under2h;

    /** Intervals from 2 h to under 4 h. */
    public long under4h;

    /** Intervals from 4 h to under 8 h. */
    public long under8h;

    /** Intervals from 8 h to under 16 h. */
    public long under16h;

    /** Intervals of 16 h or more. */
    public long over16h;

    /**
     * Each key is the bucket's lower bound in hours, as TelemetryReport.parseJson reads it.
     */
    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // An interval of 3 h belongs to under4h, which is written under key "2". under1h is
        // written under "0" even though it also counts negative intervals.
        json.put("0", under1h);
        json.put("1", under2h);
        json.put("2", under4h);
        json.put("4", under8h);
        json.put("8", under16h);
        json.put("16", over16h);
        return json;
    }
}
