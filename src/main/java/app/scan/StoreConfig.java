/*
 * Holds the event store's schema version as a constant and cannot be instantiated.
 */
package app.scan;

/**
 * Configuration of the event store (the database named by FileWalker.get()).
 */
public final class StoreConfig {
    /** Schema version of the event store's database; the store has one schema, so it is 1. */
    public static final int VALUE = 1;

    private StoreConfig() {
    }
}
