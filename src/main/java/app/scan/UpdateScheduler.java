/*
 * Schedules a one-shot alarm that starts UpdaterService with a service-type extra after a delay.
 * It records the target time in settings and posts a scheduled event. Subclasses supply the
 * default delay, and getInstance hands out the single instance created as UpdateScheduler2.
 */
package app.scan;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.updater.UpdaterService;

import java.util.Calendar;
import java.util.Date;

public abstract class UpdateScheduler {
    private static UpdateScheduler instance = new UpdateScheduler2();
    private Context context = MobileSecurityApplication.getContext();
    /**
     * Passed as the service-type extra so UpdaterService can tell which kind of start this is.
     */
    private final int scheduleType = 1;

    protected UpdateScheduler() {
    }

    public final boolean schedule(long delayMillis) {
        Intent updateServiceIntent = new Intent(this.context, UpdaterService.class);
        updateServiceIntent.putExtra("com.telteno.updater.UpdaterService.SERVICE_TYPE", this.scheduleType);
        // Request code 0 with the same intent reuses one pending intent, so a new schedule
        // replaces the earlier alarm instead of adding another. FLAG_IMMUTABLE (67108864) goes with
        // FLAG_UPDATE_CURRENT, as targetSdk 31 and up requires a mutability flag.
        PendingIntent operation = PendingIntent.getService(this.context, 0, updateServiceIntent, 268435456 | 67108864);
        AlarmManager alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        // Returns false without touching settings or posting an event when either the alarm
        // service or the pending intent is unavailable.
        if (alarmManager == null || operation == null) {
            return false;
        }
        // Wall-clock target time; for example, a delay of 3600000 ms gives now plus one hour.
        long scheduledTime = Calendar.getInstance().getTimeInMillis() + delayMillis;
        // Type 1 is a wall-clock alarm that wakes the device, which matches the Calendar-based
        // time.
        alarmManager.set(1, scheduledTime, operation);
        ApplicationSettings.getInstance().setScheduledUpdateTime(new Date(scheduledTime));
        Object[] objArr = new Object[1];
        // Divides by 3600000 to express the span in hours, so 5400000 gives "1.5".
        objArr[0] = Double.toString(((double) new TimeSpan(delayMillis).milliseconds) / 3600000.0d);
        EventBus.getInstance().post(ScheduledEvent.create());
        return true;
    }

    public final boolean scheduleDefault() {
        return schedule(getDelayMillis());
    }

    protected abstract long getDelayMillis();

    /**
     * Returns the instance created at class load; both locks use the same class monitor.
     */
    public static synchronized UpdateScheduler getInstance() {
        UpdateScheduler updateScheduler;
        synchronized (UpdateScheduler.class) {
            updateScheduler = instance;
        }
        return updateScheduler;
    }
}
