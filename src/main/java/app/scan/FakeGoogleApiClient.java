/*
 * Cannot be instantiated, so any reference of this type is always null.
 */
package app.scan;

/**
 * The client a pending result belongs to (LatencyHistogram.immediateResult); the app has no
 * connected client, so none is ever given.
 */
public final class FakeGoogleApiClient {
    private FakeGoogleApiClient() {
    }
}
