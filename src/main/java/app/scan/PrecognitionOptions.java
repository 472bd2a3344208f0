/*
 * An empty AuthStore implementation with no state or behaviour of its own.
 */
package app.scan;

/**
 * The options of the karma (precognition) lookup that each scan controller gives AuthManager; the
 * defaults are used.
 */
public final class PrecognitionOptions implements AuthStore {
    public PrecognitionOptions() {
    }
}
