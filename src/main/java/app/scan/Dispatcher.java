/*
 * Holds the executor, event store, scheduler and Work clock supplied at construction, as public
 * final fields.
 */
package app.scan;

import java.util.concurrent.Executor;

import javax.inject.Inject;

public final class Dispatcher {

  public final Executor executor;
  public final EventStore store;
  public final Scheduler scheduler;
  public final Work clock;

  /**
   * Package-private, so only injection or same-package code such as DispatcherFactory can build
   * it.
   */
  @Inject
  Dispatcher(Executor executor, EventStore store, Scheduler scheduler, Work clock) {
    this.executor = executor;
    this.store = store;
    this.scheduler = scheduler;
    this.clock = clock;
  }
}
