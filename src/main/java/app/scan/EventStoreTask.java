/*
 * Runnable that either saves or clears a zzz entry for an app request, choosing by whether the
 * entry's nested value is present.
 */
package app.scan;

import com.google.android.gms.measurement.internal.zzn;
import com.google.android.gms.measurement.internal.zzz;

final class EventStoreTask implements Runnable {
  private final MeasurementProxy owner;
  private final zzz event;
  private final zzn request;

  EventStoreTask(MeasurementProxy measurementProxy, zzz event, zzn request) {
    this.owner = measurementProxy;
    this.event = event;
    this.request = request;
  }

  @Override public final void run() {
    this.owner.service.ensureInitialized();
    // A null from event.ˏ.ˏ() selects clearing; any non-null value selects saving.
    if (this.event.ˏ.ˏ() != null) {
      this.owner.service.saveEventForApp(this.event, this.request);
    } else {
      this.owner.service.clearEventForApp(this.event, this.request);
    }
  }
}
