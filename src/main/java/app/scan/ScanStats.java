package app.scan;

/**
 * Scan stats.
 */
public final class ScanStats {

    /** Cumulative counters. */
    public ScanCounters totals;

    /** Cancellations. */
    public long cancelled;

    /** Network problems. */
    public long cantConnect;

    /** Untrusted servers. */
    public long serverNotTrusted;

    /** Empty replies. */
    public long noContent;

    /** Unanswered <code>Expect: 100-continue</code>. */
    public long unexpected100;

    /** Invalid or incomplete responses. */
    public long malformedReply;

    /** Read timeouts. */
    public long readTimeout;

    /** Timeouts. */
    public long timeoutCount;

    /** Server errors. */
    public long httpErrors;

    /** Requests refused because the credentials or the reply had expired. */
    public long expired;

    /** Unexpected connection closes. */
    public long unexpectedClose;

    /**
     * Returns a new stats instance.
     */
    public ScanStats() {
        // The totals are built here so callers can add to them without a null check; all other
        // counters start at zero.
        this.totals = new ScanCounters();
    }

}
