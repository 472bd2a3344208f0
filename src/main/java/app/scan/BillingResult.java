/*
 * Pairs a billing step's response code with a log message and gives them immutable.
 */
package app.scan;

/**
 * The outcome of one in-app billing step: a response code (0 = success, the Play Billing codes,
 * or the helper's own negative codes such as -1003 "verification failed" and -1005 "user
 * cancelled") and a message for the log.
 */
public final class BillingResult {
    public final int responseCode;
    public final String message;

    public BillingResult(int responseCode, String message) {
        this.responseCode = responseCode;
        this.message = message;
    }

    @Override
    public String toString() {
        // Example: new BillingResult(0, "OK") prints "BillingResult: OK (response: 0)".
        return "BillingResult: " + message + " (response: " + responseCode + ")";
    }
}
