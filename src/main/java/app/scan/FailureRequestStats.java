package app.scan;

import java.util.ArrayList;
import java.util.List;

/**
 * Request statistics with request outcome details.
 */
public final class FailureRequestStats extends RequestStats {

    /**
     * Number of requests with outcome <code>SUCCESS</code> whose flag was set.
     */
    public long successCount;

    /**
     * Request outcomes collected from requests.
     */
    public final List<HttpRequest.RequestOutcome> failureReasons;

    /**
     * All result codes received from servers.
     */
    public final List<Integer> httpCodes;

    /**
     * Returns a request statistics record.
     *
     * @param outcome        request outcome
     * @param sent           bytes sent
     * @param received       bytes received
     * @param successLoad    success payload load
     * @param routcome       request outcome
     * @param successCodes   HTTP codes received
     * @param isFail         counted in {@link #successCount} when the outcome is SUCCESS
     */
    public FailureRequestStats(final RequestStats.Outcome outcome, final long sent, final long received, final long successLoad, final HttpRequest.RequestOutcome routcome, List<Integer> successCodes, boolean isFail) {
        super(outcome, sent, received, successLoad);

        this.failureReasons = new ArrayList<>();
        // One outcome entry per request; tallyFailures counts each listed failure kind once.
        this.failureReasons.add(routcome);

        this.httpCodes = new ArrayList<>();
        this.httpCodes.addAll(successCodes);

        this.successCount = 0;
        // Counts 1 only for a successful request with the flag set; failures never count here.
        if (isFail && outcome == Outcome.SUCCESS) {
            this.successCount = 1;
        }
    }

}
