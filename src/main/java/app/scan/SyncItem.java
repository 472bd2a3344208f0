package app.scan;

/**
 * Where a batch of events goes: the destination that EventStore keeps events, next call times and
 * failures under, and that a Scheduler schedules an upload attempt for.
 */
public interface SyncItem {
}
