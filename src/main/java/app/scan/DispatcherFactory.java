/*
 * Builds a Dispatcher on each get() call by asking each of its four providers for a value and
 * passing them in constructor order.
 */
package app.scan;

import java.util.concurrent.Executor;

public final class DispatcherFactory implements Bindings.InstanceFactory<Dispatcher> {
  private final InstanceProvider<Executor> executorProvider;
  private final InstanceProvider<EventStore> storeProvider;
  private final InstanceProvider<Scheduler> schedulerProvider;
  private final InstanceProvider<Work> workProvider;

  public DispatcherFactory(
      InstanceProvider<Executor> executorProvider,
      InstanceProvider<EventStore> storeProvider,
      InstanceProvider<Scheduler> schedulerProvider,
      InstanceProvider<Work> workProvider) {
    this.executorProvider = executorProvider;
    this.storeProvider = storeProvider;
    this.schedulerProvider = schedulerProvider;
    this.workProvider = workProvider;
  }

  /**
   * Each call creates a new Dispatcher. Whether its executor, store, scheduler and clock are
   * shared between calls depends only on what the providers return, and no null checks are made
   * here.
   */
  @Override
  public final Object get() {
    return new Dispatcher(
        executorProvider.get(),
        storeProvider.get(),
        schedulerProvider.get(),
        workProvider.get());
  }
}
