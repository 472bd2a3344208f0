/*
 * Runnable that initializes the measurement service and then asks it to update the app described
 * by the zzn request, with no other checks.
 */
package app.scan;

import com.google.android.gms.measurement.internal.zzn;

final class RequestTask implements Runnable {
  private final MeasurementProxy owner;
  private final zzn request;

  RequestTask(MeasurementProxy measurementProxy, zzn request) {
    this.owner = measurementProxy;
    this.request = request;
  }

  @Override public final void run() {
    this.owner.service.ensureInitialized();
    this.owner.service.updateApp(this.request);
  }
}
