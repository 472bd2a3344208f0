/*
 * Computes the delay in milliseconds until the next scheduled update from the stored last-update
 * and scheduled times.
 */
package app.scan;

import com.telteno.ms.settings.ApplicationSettings;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public final class UpdateScheduler2 extends UpdateScheduler {
    private final Random random = new Random(System.currentTimeMillis());

    @Override
    public final long getDelayMillis() {
        ApplicationSettings settings = ApplicationSettings.getInstance();
        Calendar instance = Calendar.getInstance();
        Date date = settings.getDate(ApplicationSettings.Key.LAST_UPDATE_DATE);
        Date date2 = settings.getDate(ApplicationSettings.Key.SCHEDULED_UPDATE_TIME);
        // A stored date of 0 means unset. If either date is unset, the base is now plus 1440
        // minutes. When only the schedule is missing, the base is shifted by -3 hours plus 0 to
        // 32399 random seconds, giving a delay between 21 h and just under 30 h.
        if (date.getTime() == 0 || date2.getTime() == 0) {
            long timeInMillis = instance.getTimeInMillis();
            instance.add(12, 1440);
            if (date.getTime() != 0) {
                int nextInt = this.random.nextInt(32400);
                instance.add(11, -3);
                instance.add(13, nextInt);
            }
            DateFormat.getDateTimeInstance().format(instance.getTime());
            return instance.getTime().getTime() - timeInMillis;
        }
        DateFormat.getDateTimeInstance().format(date2);
        // With both dates set, the delay is the scheduled time minus now, which is negative once
        // that time has passed.
        return date2.getTime() - instance.getTime().getTime();
    }
}
