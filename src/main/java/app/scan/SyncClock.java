package app.scan;

/**
 * The clock a SyncContext reads the time from when it schedules and records upload attempts.
 */
public interface SyncClock {
}
