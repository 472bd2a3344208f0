/*
 * Declares persistent, per-SyncItem event storage: persisting, loading in batches, deleting,
 * recording failures and tracking the next call time. It is Closeable.
 */
package app.scan;

import java.io.Closeable;

public interface EventStore extends Closeable {

  Iterable<SyncItem> getTransportContexts();

  StoredEvent persist(SyncItem item, EventData event);

  void deleteEvents(Iterable<StoredEvent> events);

  boolean hasEvents(SyncItem item);

  /**
   * Reads back the millisecond value stored by recordNextCallTime for the same item.
   */
  long getNextCallTime(SyncItem item);

  void recordNextCallTime(SyncItem item, long nextCallTimeMs);

  int cleanUp();

  void recordFailure(Iterable<StoredEvent> events);

  Iterable<StoredEvent> loadBatch(SyncItem item);

  /** Work run on the store's database (an SQLiteDatabase), giving a result. */
  interface DatabaseCallback {
    /**
     * The database is typed as Object, so implementations must cast it themselves.
     */
    Object apply(Object database);
  }
}
