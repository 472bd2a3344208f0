/*
 * Two separate questions asked before another attempt: whether it is due, and whether any attempts
 * remain.
 */
package app.scan;

/**
 * A policy of repeated attempts: whether another attempt is due (shouldRetry, which may wait
 * before it answers) and whether any attempt is left (canRetry).
 */
public interface RetryStrategy {
    boolean shouldRetry();

    boolean canRetry();
}
