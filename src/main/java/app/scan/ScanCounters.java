package app.scan;

/**
 * Scan counters.
 */
public final class ScanCounters {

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

    /** Unexpected connection closes. */
    public long unexpectedClose;

    /** Invalid or incomplete responses. */
    public long malformedReply;

    /** Read timeouts. */
    public long readTimeout;

}
