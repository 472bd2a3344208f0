/*
 * Runnable that stores the consent settings parsed from a zzn request for its app; it acts only
 * when the consent feature and the CONSENT config flag are both enabled.
 */
package app.scan;

import com.google.android.gms.common.internal.Preconditions;

import com.google.android.gms.measurement.internal.zzn;

final class ConsentUpdateTask implements Runnable {
  private final MeasurementProxy owner;
  private final zzn request;

  ConsentUpdateTask(MeasurementProxy measurementProxy, zzn request) {
    this.owner = measurementProxy;
    this.request = request;
  }

  @Override public final void run() {
    this.owner.service.ensureInitialized();
    MeasurementService service = this.owner.service;
    zzn request = this.request;
    if (ConsentFeature.isEnabled()) {
      if (service.getConfig().isFlagEnabled(ConfigFlags.CONSENT)) {
        service.getWorker().checkOnThread();
        service.checkReady();
        Preconditions.checkNotEmpty(request.ˊ);
        ConsentSettings consent = ConsentSettings.fromString(request.ʼॱ);
        // The stored consent is read before setConsent overwrites it, so the comparison below sees
        // the old value.
        ConsentSettings previous = service.getConsent(request.ˊ);
        service.logger().verbose().logValues("Setting consent, package, consent", request.ˊ, consent);
        service.setConsent(request.ˊ, consent);
        // Only a changed consent triggers updateApp; reapplying identical settings just stores
        // them.
        if (consent.isChangedFrom(previous)) {
          service.updateApp(request);
        }
      }
    }
  }
}
