package app.scan;

/**
 * The content of one event, as it is handed to EventStore.persist to be kept until it is sent.
 */
public interface EventData {
}
