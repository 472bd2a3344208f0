/*
 * Callable returning the store's queryUserProperties result for the request's ˊ value plus two
 * strings, after initializing the service.
 */
package app.scan;

import com.google.android.gms.measurement.internal.zzn;

import java.util.concurrent.Callable;

final class UserPropertyCallable implements Callable {
  private final MeasurementProxy owner;
  private final zzn request;
  private final String name;
  private final String origin;

  /**
   * packageName is stored as name and propertyName as origin; both are passed after request.ˊ in
   * that order.
   */
  UserPropertyCallable(MeasurementProxy measurementProxy, zzn request, String packageName, String propertyName) {
    this.owner = measurementProxy;
    this.request = request;
    this.name = packageName;
    this.origin = propertyName;
  }

  @Override public final Object call() {
    this.owner.service.ensureInitialized();
    return this.owner.service.getStore().queryUserProperties(this.request.ˊ, this.name, this.origin);
  }
}
