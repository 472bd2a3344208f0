package app.scan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Statistics collected over one or more requests.
 */
public class RequestStats {

    /**
     * Request outcome.
     */
    public enum Outcome {
        SUCCESS,
        ERROR,
        TIMEOUT,
    }

    /**
     * Number of queries run.
     */
    public long requestCount;

    /** Timeouts. */
    public long timeoutCount;

    /** Server errors. */
    public long errorCount;

    /** Bytes sent. Cumulative. */
    public long bytesSent;

    /** Bytes received. Cumulative. */
    public long bytesReceived;

    /** Successful data sizes. */
    public final List<Long> successSizes;

    /**
     * Returns a request stats record for a single success size.
     *
     * @param outcome the request outcome
     * @param sent bytes sent
     * @param received bytes received
     * @param successSize success payload size
     */
    public RequestStats(final Outcome outcome, final long sent, final long received, final long successSize) {
        this.successSizes = new ArrayList<>();
        // The single size is wrapped in a list so both constructors go through the same accumulate
        // path.
        accumulate(outcome, sent, received, new ArrayList<>(Arrays.asList(successSize)));
    }

    /**
     * Returns a request stats record.
     *
     * @param outcome        request outcome
     * @param sent           bytes sent
     * @param received       bytes received
     * @param successSizes   success payload sizes
     */
    public RequestStats(final RequestStats.Outcome outcome, final long sent, final long received, List<Long> successSizes) {
        this.successSizes = new ArrayList<>();
        // The caller's list is copied in, and only on success; later changes to it are not seen
        // here.
        accumulate(outcome, sent, received, successSizes);
    }

    /**
     * Adds a request's figures to this record.
     *
     * @param outcome request outcome
     * @param sent bytes sent
     * @param received bytes received
     * @param successSizes success payload sizes, kept only on success
     */
    public final void accumulate(final Outcome outcome, final long sent, final long received, final List<Long> successSizes) {
        this.bytesSent += sent;
        this.bytesReceived += received;
        // Every call counts as one request, whatever its outcome.
        this.requestCount += 1;

        switch (outcome) {
            case ERROR:
                this.errorCount += 1;
                break;
            case SUCCESS:
                // Sizes are kept only for successes; errors and timeouts add only to their own
                // counters and byte totals.
                this.successSizes.addAll(successSizes);
                break;
            case TIMEOUT:
                this.timeoutCount += 1;
                break;
        }
    }
}
