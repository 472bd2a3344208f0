/*
 * Keeps one lazily created Telemetry per process, which holds the run's TimeSource.
 */
package app.scan;

/**
 * The process-wide telemetry state. It holds the time source of the current run, whose log keeps
 * the recent log lines (PendingRequest appends them while remote logging is on) so that they can
 * go out with a problem report.
 */
public final class Telemetry {
    private static Telemetry instance;

    public final TimeSource timeSource = new TimeSource();

    private Telemetry() {
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized Telemetry getInstance() {
        if (instance == null) {
            instance = new Telemetry();
        }
        return instance;
    }
}
