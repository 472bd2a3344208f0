/*
 * Builds a new SyncContext on each get() call, pulling one value from each of seven providers and
 * passing them in constructor order.
 */
package app.scan;

import android.content.Context;

import java.util.concurrent.Executor;

public final class SyncContextFactory implements Bindings.InstanceFactory<SyncContext> {
  private final InstanceProvider<Context> contextProvider;
  private final InstanceProvider<SyncBackends> backendsProvider;
  private final InstanceProvider<EventStore> storeProvider;
  /**
   * Supplies the Scheduler, which is passed to SyncContext as its fourth argument.
   */
  private final InstanceProvider<Scheduler> senderProvider;
  private final InstanceProvider<Executor> executorProvider;
  private final InstanceProvider<Work> workProvider;
  private final InstanceProvider<SyncClock> clockProvider;

  public SyncContextFactory(
      InstanceProvider<Context> contextProvider,
      InstanceProvider<SyncBackends> backendsProvider,
      InstanceProvider<EventStore> storeProvider,
      InstanceProvider<Scheduler> senderProvider,
      InstanceProvider<Executor> executorProvider,
      InstanceProvider<Work> workProvider,
      InstanceProvider<SyncClock> clockProvider) {
    this.contextProvider = contextProvider;
    this.backendsProvider = backendsProvider;
    this.storeProvider = storeProvider;
    this.senderProvider = senderProvider;
    this.executorProvider = executorProvider;
    this.workProvider = workProvider;
    this.clockProvider = clockProvider;
  }

  /**
   * Providers are called in field order, once per get(), with no caching or null checks here. A
   * provider that throws aborts the call before any SyncContext is created.
   */
  @Override
  public final Object get() {
    return new SyncContext(
        contextProvider.get(),
        backendsProvider.get(),
        storeProvider.get(),
        senderProvider.get(),
        executorProvider.get(),
        workProvider.get(),
        clockProvider.get());
  }
}
