/*
 * Plain per-file counters of a file's cloud requests. Every field starts at 0 and is bumped by
 * callers; only the status list is final, and it grows with each code received.
 */
package app.scan;

import java.util.ArrayList;
import java.util.List;

/**
 * Counters of the requests one file caused at the karma (cloud reputation) service, added into the
 * telemetry by UsageTracker.
 */
public final class CloudStats {
    public long requestCount;
    public long responseCount;
    public long timeoutCount;
    public long cancelCount;
    public long bytesSent;
    public long bytesReceived;
    public long retryCount;
    public long errorCount;
    public long connectFailures;
    public long uploadBytes;
    public long downloadBytes;
    /** The HTTP status codes received. */
    public final List<Integer> statusCodes = new ArrayList<>();
}
