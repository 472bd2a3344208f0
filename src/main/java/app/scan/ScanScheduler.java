/*
 * Keeps one one-shot RTC_WAKEUP alarm for the scheduled full scan. It is always built from the
 * same PendingIntent, so setting it again replaces it and stop can cancel it. schedule derives the
 * next time from the stored frequency, day, time and last full scan date. AlarmReceiver re-arms
 * the alarm after starting a scan, because a fired one-shot alarm does not repeat. Settings are
 * read anew on every call, so a changed setting takes effect at the next schedule call.
 */
package app.scan;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telteno.core.WifiConnectivityChangeReceiver;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ApplicationSettings.Key;

import java.util.Calendar;
import java.util.Date;

/**
 * Alarm of the scheduled full scan. The scan runs on the day of week SCAN_DAY (1 = Sunday) at
 * SCAN_TIME ("HH:mm"), every week, every second week or every month (SCAN_FREQUENCY 3, 2, 1),
 * counted from the last full scan. When the alarm fires without Wi-Fi while anti-virus may not use
 * mobile data, the scan is left pending (SCHEDULED_SCAN_PENDING) and WifiConnectivityChangeReceiver
 * is enabled; VirusScanManager reschedules once Wi-Fi is back.
 */
public final class ScanScheduler {
    /**
     * The action the alarm's intent carries; AlarmReceiver ignores broadcasts with any other
     * action.
     */
    private static final String ACTION_SCHEDULED_SCAN = "com.telteno.ms.action.SCHEDULED_SCAN";

    private ScanScheduler() {
    }

    /** Starts the schedule (the scheduled scan was switched on). */
    public static void start() {
        schedule();
    }

    /** Stops the schedule: the alarm is cancelled and a pending scan is dropped. */
    public static void stop() {
        Context context = MobileSecurityApplication.getAppContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // cancel only matches an alarm whose PendingIntent equals the one createIntent builds:
            // same receiver class, same action and request code 0.
            alarmManager.cancel(createIntent(context));
        }
        ApplicationSettings.getInstance().put(Key.SCHEDULED_SCAN_PENDING, false);
    }

    /** Sets the alarm to the next scheduled scan time. */
    public static void schedule() {
        ApplicationSettings settings = ApplicationSettings.getInstance();
        // A null last-scan date is handled by nextScanTime, which then counts from now.
        setAlarm(nextScanTime(settings, settings.getDate(Key.LAST_FULL_SCAN_DATE)));
    }

    private static void setAlarm(long time) {
        Context context = MobileSecurityApplication.getAppContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // set replaces any earlier alarm with an equal PendingIntent, so at most one scheduled
            // scan is armed at a time.
            alarmManager.set(AlarmManager.RTC_WAKEUP, time, createIntent(context));
        }
    }

    private static PendingIntent createIntent(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class).setAction(ACTION_SCHEDULED_SCAN);
        // FLAG_UPDATE_CURRENT keeps a single PendingIntent for this request. Android 12 and later
        // require a mutability flag, here FLAG_IMMUTABLE.
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The first time on the scan day at the scan time that is at least the period (less the six
     * days a weekday can be away) after the last full scan. A scan that is already due (missed
     * while the device was off or Wi-Fi was missing) runs a minute from now; without any full scan
     * yet, the next scan day counts.
     */
    static long nextScanTime(ApplicationSettings settings, Date lastScan) {
        int frequency = settings.getInt(Key.SCAN_FREQUENCY);
        // Any value other than 1 or 2 falls back to a 7-day period.
        int periodDays = frequency == 1 ? 28 : frequency == 2 ? 14 : 7;
        int day = settings.getInt(Key.SCAN_DAY);
        // A value outside 1..7 means no weekday: the alarm may land on any day, and the catch-up
        // loop below steps one day at a time.
        boolean hasDay = day >= Calendar.SUNDAY && day <= Calendar.SATURDAY;
        int hour = 0;
        int minute = 0;
        String time = settings.getString(Key.SCAN_TIME);
        // A missing or malformed time keeps midnight; the pattern accepts one- or two-digit hours.
        if (time != null && time.matches("\\d{1,2}:\\d{2}")) {
            hour = Integer.parseInt(time.substring(0, time.indexOf(':')));
            minute = Integer.parseInt(time.substring(time.indexOf(':') + 1));
        }
        long now = CalendarUtils.getInstance().now().getTime();

        Calendar next = Calendar.getInstance();
        // Weekly scans start one day after the last scan, and the weekday alignment adds 0 to 6
        // days, so the scan falls 1 to 7 days later. For 14 days, with the last scan on a Thursday
        // (5) and SCAN_DAY 2: the start is the Friday 8 days on, plus (2 - 6 + 7) % 7 = 3, giving
        // the Monday 11 days after the last scan.
        next.setTimeInMillis(lastScan == null ? now : lastScan.getTime() + (periodDays - 6) * 86400000L);
        next.set(Calendar.HOUR_OF_DAY, hour);
        next.set(Calendar.MINUTE, minute);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        if (hasDay) {
            // The +7 keeps the remainder non-negative, so the aligned day is never earlier than
            // the start.
            next.add(Calendar.DAY_OF_MONTH, (day - next.get(Calendar.DAY_OF_WEEK) + 7) % 7);
        }
        if (next.getTimeInMillis() > now) {
            return next.getTimeInMillis();
        }
        // An overdue scan after an earlier full scan is not pushed to the next scan day; it runs
        // one minute from now instead.
        if (lastScan != null) {
            return now + 60000L;
        }
        // Reached only when no full scan has run yet. It steps a week (or a day when there is no
        // scan day) until the time is in the future; e.g. today is the scan day but its time has
        // passed, so next week's is used.
        while (next.getTimeInMillis() <= now) {
            next.add(Calendar.DAY_OF_MONTH, hasDay ? 7 : 1);
        }
        return next.getTimeInMillis();
    }

    /** Runs the scheduled scan when the alarm fires, or leaves it pending until Wi-Fi is back. */
    public static final class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!ACTION_SCHEDULED_SCAN.equals(intent.getAction())) {
                return;
            }
            ApplicationSettings settings = ApplicationSettings.getInstance();
            // An alarm that fires after the schedule was switched off does nothing.
            if (!settings.getBoolean(Key.SCHEDULED_SCAN)) {
                return;
            }
            // AV_DATA_USAGE 1 forbids mobile data; any other value permits it.
            boolean mobileDataAllowed = settings.getInt(Key.AV_DATA_USAGE) != 1;
            VirusScanManager manager = ProtectionManager.getInstance().activeFeatureListener;
            // A null active network counts as no Wi-Fi.
            NetworkInfo active = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            boolean onWifi = active != null && active.isConnected() && active.getType() == ConnectivityManager.TYPE_WIFI;
            // A missing VirusScanManager also leaves the scan pending, even when the device is on
            // Wi-Fi.
            if (manager != null && (mobileDataAllowed || onWifi)) {
                manager.startScan();
                // counted from this scan, which records its date only when it ends
                setAlarm(nextScanTime(settings, CalendarUtils.getInstance().now()));
                return;
            }
            // Wait for Wi-Fi: WifiConnectivityChangeReceiver tells VirusScanManager when it is back.
            settings.put(Key.SCHEDULED_SCAN_PENDING, true);
            // Enabling the receiver component lets the system deliver connectivity changes to it.
            // DONT_KILL_APP keeps the running process alive. No new alarm is set on this path.
            ComponentName receiver = new ComponentName(context, WifiConnectivityChangeReceiver.class);
            context.getPackageManager().setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }
    }
}
