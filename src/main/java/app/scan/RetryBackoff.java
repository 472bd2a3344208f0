package app.scan;

import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Wrapper to handle back-off policy for a job pending completion (passes completion/failure state)
 *
 * By default two waits of 5000 and 10000 milliseconds are used.
 */
public final class RetryBackoff {
    /**
     * Default wait delays in milliseconds
     */
    private static final int[] DEFAULT_DELAYS_MS = { 5 * 1000, 2 * 5 * 1000 };
    /**
     * recordDelay writes into this array. Default-constructed instances each get their own copy
     * of the default array, so an override affects only that instance.
     */
    public final int[] delays;
    public final CyclicBarrier barrier;
    /**
     * Indicates the number of remaining retries in the backoff stack
     */
    public int remaining;
    /**
     * Contains one-shot delay used by the next wait completion. If value is undefined, the delay is
     * taken from the delay stack above.
     */
    public long pendingDelay;

    public RetryBackoff() {
        this.delays = DEFAULT_DELAYS_MS.clone();
        // There are two parties: the waiter and the thread that completes the job by calling
        // await.
        barrier = new CyclicBarrier(2);
        barrier.reset();
        remaining = delays.length;
    }

    public RetryBackoff(final int[] customDelays) {
        delays = customDelays;
        barrier = new CyclicBarrier(2);
        barrier.reset();
        remaining = delays.length;
    }

    /**
     * Blocks the caller until the barrier is tripped or the delay ends
     *
     * @return false if no wait was done, the wait was interrupted or the barrier broke
     */
    public final boolean awaitNext() {
        boolean normalTermination = false;
        /**
         * If no wait has been requested or we have exhausted the wait stack, we don't block
         */
        if (remaining > 0 || pendingDelay > 0) {
            long delay;
            if (pendingDelay > 0) {
                delay = pendingDelay;
            }
            else {
                // Slots are taken in order. For example, with 2 delays and remaining 2, slot 0
                // (5000 ms) is used, then slot 1 (10000 ms).
                delay = delays[delays.length - remaining];
                /**
                 * Decrement the number of remaining wait attempts
                 */
                --remaining;
            }
            try {
                barrier.await(
                        delay,
                        TimeUnit.MILLISECONDS);
                normalTermination = true;
            }
            catch (InterruptedException ie) {
                /**
                 * Consider this a fail
                 */
                normalTermination = false;
            }
            catch (TimeoutException ex) {
                /**
                 * Consider this a success
                 */
                barrier.reset();
                normalTermination = true;
            }
            catch (BrokenBarrierException e) {
                normalTermination = false;
            }
            // The one-shot delay is cleared whatever the outcome.
            pendingDelay = 0;
        }
        return normalTermination;
    }

    /**
     * Override the next retry delay, capped at one minute
     */
    public final void recordDelay(final int delayInMilliseconds) {
        // The delay overwrites the next stack slot, not pendingDelay. Values over 60000 ms become
        // 60000, and nothing is written once the stack is exhausted.
        if (delayInMilliseconds > 0 && remaining > 0) {
            delays[delays.length - remaining] = delayInMilliseconds > 60 * 1000 ? 60 * 1000 : delayInMilliseconds;
        }
    }
}
