package app.scan;

/**
 * Running request totals of one back end (scanbox): requests, bytes, errors, timeouts and
 * successes, with the failure kinds tallied alongside.
 */
public final class RequestTotals {
    /** Requests made. */
    public long requestCount;

    /** Bytes sent. */
    public long bytesSent;

    /** Bytes received. */
    public long bytesReceived;

    /** Requests that ended in an error. */
    public long errorCount;

    /** Requests that timed out. */
    public long timeoutCount;

    /** Successful requests whose flag was set (skeleton queries). */
    public long successCount;

    /** Failure kinds of the requests counted here. */
    public final NetworkStats failureTotals = new NetworkStats();
}
