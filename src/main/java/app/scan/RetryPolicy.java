/*
 * Paces up to three attempts: shouldRetry allows the first at once, then sleeps before each
 * further one with a delay that grows tenfold, 500 ms then 5000 ms, and refuses once three were
 * made. canRetry reports the same limit without counting or sleeping.
 */
package app.scan;

public final class RetryPolicy implements RetryStrategy {
    private float backoffFactor;
    private long delayMs;
    private int maxAttempts;
    private int attempts;

    public RetryPolicy() {
        this.maxAttempts = 3;
        this.delayMs = 500;
        this.backoffFactor = 10.0f;
    }

    @Override
    public final boolean shouldRetry() {
        boolean z = true;
        if (this.attempts == 0) {
            this.attempts++;
        } else {
            if (!(this.attempts == 0 || this.attempts < this.maxAttempts)) {
                z = false;
            }
            if (z) {
                this.attempts++;
                // An interrupted sleep is swallowed, the delay stays unchanged and true is still
                // returned.
                try {
                    Thread.sleep(this.delayMs);
                    this.delayMs = (long) (((float) this.delayMs) * this.backoffFactor);
                } catch (InterruptedException e) {
                }
            }
        }
        return z;
    }

    @Override
    public final boolean canRetry() {
        if (this.attempts == 0 || this.attempts < this.maxAttempts) {
            return true;
        }
        return false;
    }
}
