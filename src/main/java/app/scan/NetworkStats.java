package app.scan;

import java.net.HttpURLConnection;

/**
 * Network error counters.
 */
public final class NetworkStats {
    /** Cancellations. */
    long cancelled;

    /** HTTP errors (400 and up, except 429 and 413). */
    long httpErrors;

    /** Network problems. */
    long cantConnect;

    /** Untrusted servers. */
    long serverNotTrusted;

    /** Empty replies. */
    long noContent;

    /** Unanswered <code>Expect: 100-continue</code>. */
    long unexpected100;

    /** Unexpected connection closes. */
    long unexpectedClose;

    /** Invalid or incomplete responses. */
    long malformedReply;

    /** Read timeouts. */
    long readTimeout;

    /**
     * Collapses the provided statistics on this one.
     *
     * @param other statistics to be merged
     */
    public final void merge(final NetworkStats other) {
        // Each counter is added field by field; merging an instance into itself doubles it.
        this.cancelled += other.cancelled;
        this.cantConnect += other.cantConnect;
        this.serverNotTrusted += other.serverNotTrusted;
        this.noContent += other.noContent;
        this.unexpected100 += other.unexpected100;
        this.unexpectedClose += other.unexpectedClose;
        this.malformedReply += other.malformedReply;
        this.readTimeout += other.readTimeout;
        this.httpErrors += other.httpErrors;
    }

    /**
     * Translates the provided result into counter increments on this instance.
     *
     * @param orspStats the result to be tallied
     */
    public final void tallyFailures(final FailureRequestStats orspStats) {
        for (final HttpRequest.RequestOutcome outcome : orspStats.failureReasons) {
            // Outcomes not listed here, such as success, add nothing to any counter.
            switch (outcome) {
                case CANCELLED:
                    this.cancelled += 1;
                    break;
                case MALFORMED_REPLY:
                    this.malformedReply += 1;
                    break;
                case NO_CONTENT:
                    this.noContent += 1;
                    break;
                case READ_TIMEOUT:
                    this.readTimeout += 1;
                    break;
                case UNEXPECTED_100:
                    this.unexpected100 += 1;
                    break;
                case UNEXPECTED_CLOSE:
                    this.unexpectedClose += 1;
                    break;
                case CANT_CONNECT:
                    this.cantConnect += 1;
                    break;
                case SERVER_NOT_TRUSTED:
                    this.serverNotTrusted += 1;
                    break;
            }
        }

        for (final int httpStatusCode : orspStats.httpCodes) {
            // Only codes of 400 and up count; for example 200 and 304 are skipped.
            if (httpStatusCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                continue;
            }
            // 429 and 413 are left out of httpErrors, so [200, 404, 429, 500] adds 2.
            if (httpStatusCode == 429 || httpStatusCode == 413) {
                continue;
            }

            this.httpErrors += 1;
        }
    }
}
