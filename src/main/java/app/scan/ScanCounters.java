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

    /** Preview replies that were empty. */
    public long previewResponseEmpty;

    /** Preview replies with neither an action nor a result. */
    public long previewNoActionOrResult;

    /** Preview replies that were not JSON. */
    public long previewResponseNotJson;

    /** Final replies without a result. */
    public long finalNoResult;

    /** Final replies with an action but no result. */
    public long finalHasActionNoResult;

    /** Final replies with both an action and a result. */
    public long finalHasActionWithResult;

    /** Final replies that were empty. */
    public long finalResponseEmpty;

    /** Final replies that were not JSON. */
    public long finalResponseNotJson;

}
