/*
 * Callable that initializes the service and then returns the store's queryEvents result for the
 * request's ˊ value and two strings.
 */
package app.scan;

import com.google.android.gms.measurement.internal.zzn;

import java.util.concurrent.Callable;

final class EventQueryCallable implements Callable {
  private final MeasurementProxy owner;
  private final zzn request;
  private final String name;
  private final String origin;

  /**
   * Despite the parameter names, packageName lands in name and eventName in origin; queryEvents
   * receives request.ˊ, name and origin in that order.
   */
  EventQueryCallable(MeasurementProxy measurementProxy, zzn request, String packageName, String eventName) {
    this.owner = measurementProxy;
    this.request = request;
    this.name = packageName;
    this.origin = eventName;
  }

  @Override public final Object call() {
    this.owner.service.ensureInitialized();
    return this.owner.service.getStore().queryEvents(this.request.ˊ, this.name, this.origin);
  }
}
