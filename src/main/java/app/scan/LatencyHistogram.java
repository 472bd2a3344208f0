/*
 * Counts latency samples in fifteen buckets: one for values below 20, then buckets whose lower
 * bounds double from 20 up to an open-ended 163840. Samples enter through recordAll, histograms
 * are combined with merge, and counts round-trip through JSON keyed by each bucket's lower bound
 * written as a string. It also holds a static helper that wraps a result which is already
 * available into a pending result that is completed at once.
 */
package app.scan;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This helper class keeps track of latency histograms.
 */
public final class LatencyHistogram {
    /**
     * Rejects results with a status code of zero or below, then builds an ImmediateResult around r
     * and sets r as its result straight away, so the returned pending result is already complete
     * when the caller gets it.
     */
    public static <R extends Result> PendingResultBase<R> immediateResult(final R r, FakeGoogleApiClient googleApiClient) {
        // A status code of zero or below means success, which is not allowed here
        if (r.getStatus().getStatusCode() <= 0) {
            throw new IllegalArgumentException(String.valueOf("Status code must not be SUCCESS"));
        }
        BasePendingResult immediateResult = new ImmediateResult<>(r);
        immediateResult.setResult(r);
        return immediateResult;
    }

    /**
     * Pending result whose failure path hands back the same stored result as the success path.
     */
    static final class ImmediateResult<R extends Result> extends BasePendingResult<R> {
        private final R result;

        public ImmediateResult(R r) {
            super(null);
            this.result = r;
        }

        @Override
        public final R createFailedResult(Status status) {
            return this.result;
        }
    }


    /**
     * Each field counts samples from its own bound up to the next one. bucket0 also takes negative
     * values, and bucket163840 has no upper limit.
     */
    private long bucket0;
    private long bucket20;
    private long bucket40;
    private long bucket80;
    private long bucket160;
    private long bucket320;
    private long bucket640;
    private long bucket1280;
    private long bucket2560;
    private long bucket5120;
    private long bucket10240;
    private long bucket20480;
    private long bucket40960;
    private long bucket81920;
    private long bucket163840;

    /**
     * Load the latency histogram from a JSONObject.
     */
    public final void loadFromJson(JSONObject jsonObject) throws JSONException {
        // Every key must be present, because getLong throws JSONException on a missing key; fields
        // assigned before the failing key keep their newly loaded values.
        bucket0 = jsonObject.getLong("0");
        bucket20 = jsonObject.getLong("20");
        bucket40 = jsonObject.getLong("40");
        bucket80 = jsonObject.getLong("80");
        bucket160 = jsonObject.getLong("160");
        bucket320 = jsonObject.getLong("320");
        bucket640 = jsonObject.getLong("640");
        bucket1280 = jsonObject.getLong("1280");
        bucket2560 = jsonObject.getLong("2560");
        bucket5120 = jsonObject.getLong("5120");
        bucket10240 = jsonObject.getLong("10240");
        bucket20480 = jsonObject.getLong("20480");
        bucket40960 = jsonObject.getLong("40960");
        bucket81920 = jsonObject.getLong("81920");
        bucket163840 = jsonObject.getLong("163840");
    }

    /**
     * Record a bunch of samples to this latency histogram.
     */
    public final void recordAll(final List<Long> recordList) {
        // A null entry fails when it is unboxed for recordLatency, and samples recorded before it
        // stay counted.
        for (Long l: recordList) {
            recordLatency(l);
        }
    }

    /**
     * Find the correct bucket to add the new latency sample to
     * and increment the corresponding bucket.
     */
    private void recordLatency(final long latency) {
        // Upper bounds are tested in ascending order, so the first match wins; for example, 300
        // fails the test against 160, passes the test against 320, and lands in bucket160.
        if (latency < 20) {
            bucket0++;
        } else if (latency < 40) {
            bucket20++;
        } else if (latency < 80) {
            bucket40++;
        } else if (latency < 160) {
            bucket80++;
        } else if (latency < 320) {
            bucket160++;
        } else if (latency < 640) {
            bucket320++;
        } else if (latency < 1280) {
            bucket640++;
        } else if (latency < 2560) {
            bucket1280++;
        } else if (latency < 5120) {
            bucket2560++;
        } else if (latency < 10240) {
            bucket5120++;
        } else if (latency < 20480) {
            bucket10240++;
        } else if (latency < 40960) {
            bucket20480++;
        } else if (latency < 81920) {
            bucket40960++;
        } else if (latency < 163840) {
            bucket81920++;
        } else {
            // Any latency of 163840 or more is counted here.
            bucket163840++;
        }
    }

    /**
     * Merge histgram {@code h} into this one.
     */
    public final void merge(LatencyHistogram h) {
        // Adds counts bucket by bucket and leaves h unchanged. Merging a histogram into itself
        // doubles every count, because each field is read before it is written.
        bucket0 += h.bucket0;
        bucket20 += h.bucket20;
        bucket40 += h.bucket40;
        bucket80 += h.bucket80;
        bucket160 += h.bucket160;
        bucket320 += h.bucket320;
        bucket640 += h.bucket640;
        bucket1280 += h.bucket1280;
        bucket2560 += h.bucket2560;
        bucket5120 += h.bucket5120;
        bucket10240 += h.bucket10240;
        bucket20480 += h.bucket20480;
        bucket40960 += h.bucket40960;
        bucket81920 += h.bucket81920;
        bucket163840 += h.bucket163840;
    }

    public final JSONObject toJson() throws JSONException {
        // Uses the same keys that loadFromJson reads, so this output can be loaded back into a
        // histogram.
        final JSONObject res = new JSONObject();
        res.put("0", bucket0);
        res.put("20", bucket20);
        res.put("40", bucket40);
        res.put("80", bucket80);
        res.put("160", bucket160);
        res.put("320", bucket320);
        res.put("640", bucket640);
        res.put("1280", bucket1280);
        res.put("2560", bucket2560);
        res.put("5120", bucket5120);
        res.put("10240", bucket10240);
        res.put("20480", bucket20480);
        res.put("40960", bucket40960);
        res.put("81920", bucket81920);
        res.put("163840", bucket163840);
        return res;
    }
}
