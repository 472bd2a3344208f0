// Stand-in (not Google's class): the binder side of Firebase measurement's service, with the members the app's measurement tasks use.
package app.scan;

import com.google.android.gms.measurement.internal.zzaq;
import com.google.android.gms.measurement.internal.zzn;

/** Hands the measurement tasks their service; an event goes to it as it was logged. */
final class MeasurementProxy {
    final MeasurementService service;

    MeasurementProxy(MeasurementService service) {
        this.service = service;
    }

    zzaq prepareEvent(zzaq event, zzn request) {
        return event;
    }
}
