package app;

/**
 * Hears how a call to the push-notification (PNS) server ended.
 */
public interface PushCallback {
    /** The call succeeded; for a registration the argument is the PNS client id (a String). */
    void onSuccess(Object result);

    /** The call failed, or could not be made. */
    void onFailure(Throwable throwable);
}
