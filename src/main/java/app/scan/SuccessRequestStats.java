package app.scan;

import java.util.ArrayList;
import java.util.List;

/**
 * Request statistics with network error details.
 */
public final class SuccessRequestStats extends RequestStats {

    /**
     * Number of requests with outcome <code>SUCCESS</code> whose flag was set.
     */
    public long successCount;

    /**
     * Network errors collected from multiple requests.
     */
    public final List<NetworkLayer.RequestError> auxResults;

    /**
     * All result codes received from servers.
     */
    public final List<Integer> httpCodes;

    /**
     * Malformed reply details. Only filled for <code>MALFORMED_REPLY</code> errors.
     */
    public final List<NetworkLayer.ResponseState> details;

    /**
     * Returns a request statistics record.
     *
     * @param outcome        request outcome
     * @param sent           bytes sent
     * @param received       bytes received
     * @param successLoad    success payload load
     * @param networkError   network error details
     * @param successCodes   HTTP codes received
     * @param isRetryable    counted in {@link #successCount} when the outcome is SUCCESS
     * @param details        malformed server reply info, if any
     */
    public SuccessRequestStats(final RequestStats.Outcome outcome, final long sent, final long received, final List<Long> successLoad, final NetworkLayer.RequestError networkError, List<Integer> successCodes, boolean isRetryable, final NetworkLayer.ResponseState details) {
        super(outcome, sent, received, successLoad);

        this.auxResults = new ArrayList<>();
        this.auxResults.add(networkError);

        this.httpCodes = new ArrayList<>();
        // The codes are copied into this record, so later changes to the caller's list do not show
        // here.
        this.httpCodes.addAll(successCodes);

        this.successCount = 0;
        // Counts 1 only when the flag is set and the request succeeded; the flag alone counts
        // nothing.
        if (isRetryable && outcome == Outcome.SUCCESS) {
            this.successCount = 1;
        }

        this.details = new ArrayList<>();
        // The reply detail is kept only for malformed replies, so details can be shorter than
        // auxResults.
        if (networkError == NetworkLayer.RequestError.MALFORMED_REPLY) {
            this.details.add(details);
        }
    }

    /**
     * Adds provided statistics to this.
     *
     * @param outcome        request outcome
     * @param sent           bytes sent
     * @param received       bytes received
     * @param successLoad    success payload load
     * @param networkError   network error details
     * @param successCodes   HTTP codes received
     * @param isRetryable    counted in {@link #successCount} when the outcome is SUCCESS
     * @param details        malformed server reply info, if any
     */
    public final void addResult(final RequestStats.Outcome outcome, final long sent, final long received, final List<Long> successLoad, final NetworkLayer.RequestError networkError, List<Integer> successCodes, boolean isRetryable, final NetworkLayer.ResponseState details) {
        // Adds to the same counters as the constructor; after n calls, requestCount is n + 1.
        super.accumulate(outcome, sent, received, successLoad);

        // One error entry is added per request, even when the request succeeded.
        this.auxResults.add(networkError);
        this.httpCodes.addAll(successCodes);
        if (isRetryable && outcome == Outcome.SUCCESS) {
            this.successCount += 1;
        }
        if (networkError == NetworkLayer.RequestError.MALFORMED_REPLY) {
            this.details.add(details);
        }
    }
}
