package app.scan;

/**
 * An event as EventStore keeps it: what persist returns, and what loadBatch gives back for upload,
 * deleteEvents removes and recordFailure counts a failed attempt on.
 */
public interface StoredEvent {
}
