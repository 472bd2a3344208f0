package app.scan;

/**
 * The backends that events are sent to; a SyncContext sends the events of its SyncItems through
 * them.
 */
public interface SyncBackends {
}
