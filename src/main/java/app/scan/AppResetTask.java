/*
 * Runnable that resets an app through the measurement service after initializing it, checking that
 * the call is on the worker thread and the service is ready.
 */
package app.scan;

import com.google.android.gms.common.internal.Preconditions;

import com.google.android.gms.measurement.internal.zzn;

final class AppResetTask implements Runnable {
  private final MeasurementProxy owner;
  private final zzn request;

  AppResetTask(MeasurementProxy measurementProxy, zzn request) {
    this.owner = measurementProxy;
    this.request = request;
  }

  @Override public final void run() {
    this.owner.service.ensureInitialized();
    MeasurementService service = this.owner.service;
    zzn request = this.request;
    service.getWorker().checkOnThread();
    service.checkReady();
    // An empty request.ˊ fails here, before resetApp is reached.
    Preconditions.checkNotEmpty(request.ˊ);
    service.resetApp(request);
  }
}
