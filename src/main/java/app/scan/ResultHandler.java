package app.scan;

/**
 * R is bounded by Result, so every delivered value carries a Status.
 */
public interface ResultHandler<R extends Result> {
    /**
     * Called with the result once it is available.
     */
    void onResult(R r);
}
