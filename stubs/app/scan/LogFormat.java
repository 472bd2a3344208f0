// Firebase measurement's log formatting helper (an internal class of its library), written here under the name AppRecord calls.
package app.scan;

/** Values as the measurement log shows them. */
final class LogFormat {
    private LogFormat() {
    }

    /** The app id as a log line may carry it: quoted, "null" when missing. */
    static String sanitize(String value) {
        return value == null ? "null" : "'" + value + "'";
    }
}
