/*
 * Runnable with the same save-or-clear choice as EventStoreTask but no zzn request: a non-null
 * event.ˏ.ˏ() calls saveEvent, null calls clearEvent, once the service is initialized.
 */
package app.scan;

import com.google.android.gms.measurement.internal.zzz;

final class EventTask implements Runnable {
  private final MeasurementProxy owner;
  private final zzz event;

  EventTask(MeasurementProxy measurementProxy, zzz event) {
    this.owner = measurementProxy;
    this.event = event;
  }

  @Override public final void run() {
    this.owner.service.ensureInitialized();
    if (this.event.ˏ.ˏ() != null) {
      this.owner.service.saveEvent(this.event);
    } else {
      this.owner.service.clearEvent(this.event);
    }
  }
}
