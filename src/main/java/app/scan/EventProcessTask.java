/*
 * Runnable that lets MeasurementProxy.prepareEvent transform a zzaq event for its request, then
 * hands the result to the service's processEvent.
 */
package app.scan;

import com.google.android.gms.measurement.internal.zzaq;
import com.google.android.gms.measurement.internal.zzn;

final class EventProcessTask implements Runnable {
  private final MeasurementProxy owner;
  private final zzaq event;
  private final zzn request;

  EventProcessTask(MeasurementProxy measurementProxy, zzaq event, zzn request) {
    this.owner = measurementProxy;
    this.event = event;
    this.request = request;
  }

  @Override public final void run() {
    // The prepared event, not the original field, is what gets processed.
    zzaq event = this.owner.prepareEvent(this.event, this.request);
    this.owner.service.ensureInitialized();
    this.owner.service.processEvent(event, this.request);
  }
}
