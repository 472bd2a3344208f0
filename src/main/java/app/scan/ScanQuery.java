/*
 * Namespace only: the private constructor blocks instances, and Params holds no fields, so every
 * query uses the defaults.
 */
package app.scan;

/**
 * Holder of the metadata scan's query options (UltralightScanner).
 */
public final class ScanQuery {

    private ScanQuery() {
    }

    /** Options of a metadata query; the defaults are used (no option is set by the engine). */
    public static final class Params {
        public Params() {
        }
    }
}
