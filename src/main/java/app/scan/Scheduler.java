/*
 * Schedules work for a SyncItem, given the attempt number.
 */
package app.scan;

public interface Scheduler {
  void schedule(SyncItem item, int attemptNumber);
}
