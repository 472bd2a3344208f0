/*
 * Keeps per-day counters in private SharedPreferences under keys made of a prefix and a local day
 * number. count and countRemoval capture the time on the caller's thread and queue the increment,
 * while requestStatistics queues its read on the same single worker, so a read sees every count
 * queued before it. Each increment also prunes days older than the window and, after a reset
 * marker, clears everything first.
 */
package com.telteno.ms.tracking.local;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.scan.CalendarUtils;

/**
 * Counts antivirus and browsing protection figures per day on the device, for the protection
 * statistics screen. Only the last 30 days are kept, and nothing leaves the device.
 *
 * The counts live in the preferences file "xxxxx007", next to key "c0", the time of the last
 * count. LocalStatsBusinessLogicImpl.resetStats sets "c0" to -1; the counts are then dropped
 * before the next count or read.
 */
public final class LocalStatsManager {

    /**
     * Receives the figures of the last 30 days, oldest first and today last. Called on a worker
     * thread.
     */
    public interface ICallBack {
        void onStatisticsReady(AvDayResult[] avStatistics, BpDayResult[] bpStatistics);
    }

    /**
     * Window length used both for the range that requestStatistics reads and for the pruning in
     * add.
     */
    static final int DAYS = 30;

    private static final String PREFERENCES = "xxxxx007";
    private static final String LAST_COUNT = "c0";
    /**
     * Marker value of LAST_COUNT written by a reset; reads then report zeros until the next add
     * clears the file.
     */
    private static final long RESET = -1;

    private static final String INFECTIONS = "av_infections_";
    private static final String REMOVALS = "av_removals_";
    private static final String SCANS = "av_scans_";
    private static final String SESSION_STARTS = "bp_starts_";
    private static final String SESSION_STOPS = "bp_stops_";

    private final SharedPreferences preferences;

    /** Counts and reads run one after the other on this thread. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public LocalStatsManager(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Counts a tracking event (ITrackingHelper ids) that is part of the statistics: 8 a scan,
     * 13 and 14 an infection or unwanted app found, 10 and 40 a protected browsing session
     * started, 11 a page blocked. Other events are not counted.
     */
    public void count(int event) {
        final String prefix;
        switch (event) {
            case 8:
                prefix = SCANS;
                break;
            case 13:
            case 14:
                prefix = INFECTIONS;
                break;
            case 10:
            case 40:
                prefix = SESSION_STARTS;
                break;
            case 11:
                prefix = SESSION_STOPS;
                break;
            default:
                return;
        }
        schedule(prefix);
    }

    /**
     * Counts a harmful file or app the user had removed. No tracking event stands for a removal,
     * so the removal code counts it here.
     */
    public void countRemoval() {
        schedule(REMOVALS);
    }

    private void schedule(final String prefix) {
        // The time is taken now rather than when the task runs, so an event just before midnight
        // still counts for the day it happened.
        final long time = now();
        worker.execute(new Runnable() {
            @Override
            public void run() {
                add(prefix, time);
            }
        });
    }

    public void requestStatistics(final ICallBack callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                AvDayResult[] av = new AvDayResult[DAYS];
                BpDayResult[] bp = new BpDayResult[DAYS];
                // After a reset the stored counts are ignored but not deleted here; only add
                // clears them.
                boolean reset = preferences.getLong(LAST_COUNT, 0) == RESET;
                // Example: if today is day 20000, the days read are 19971 to 20000, matching the
                // days that add keeps.
                long firstDay = day(now()) - (DAYS - 1);
                for (int i = 0; i < DAYS; i++) {
                    long day = firstDay + i;
                    // Every slot is filled, with zeros where nothing was counted, so the callback
                    // never receives null entries.
                    av[i] = new AvDayResult();
                    bp[i] = new BpDayResult();
                    if (!reset) {
                        av[i].infections = preferences.getInt(INFECTIONS + day, 0);
                        av[i].removals = preferences.getInt(REMOVALS + day, 0);
                        av[i].scans = preferences.getInt(SCANS + day, 0);
                        bp[i].sessionStarts = preferences.getInt(SESSION_STARTS + day, 0);
                        bp[i].sessionStops = preferences.getInt(SESSION_STOPS + day, 0);
                    }
                }
                callback.onStatisticsReady(av, bp);
            }
        });
    }

    /** Runs on the worker thread. */
    private void add(String prefix, long time) {
        SharedPreferences.Editor editor = preferences.edit();
        // Checked before anything is written; the LAST_COUNT put below also ends the reset state.
        boolean reset = preferences.getLong(LAST_COUNT, 0) == RESET;
        long today = day(time);
        if (reset) {
            // clear() is applied before the puts below, whatever their order.
            editor.clear();
        } else {
            // Days that fell out of the 30-day window are removed.
            for (String key : preferences.getAll().keySet()) {
                // Keys without an underscore, such as LAST_COUNT, are skipped; the text after the
                // last underscore is taken as the day number.
                int separator = key.lastIndexOf('_');
                if (separator < 0) {
                    continue;
                }
                try {
                    // With today at 20000, day 19970 and older are removed, leaving the 30 days
                    // 19971 to 20000.
                    if (Long.parseLong(key.substring(separator + 1)) <= today - DAYS) {
                        editor.remove(key);
                    }
                } catch (NumberFormatException e) {
                    // not a day count
                }
            }
        }
        String key = prefix + today;
        // After a reset the old value is ignored because clear() wipes it, so counting starts
        // again at 1.
        int count = reset ? 0 : preferences.getInt(key, 0);
        editor.putInt(key, count + 1);
        editor.putLong(LAST_COUNT, time);
        // apply() updates the in-memory preferences at once and writes to disk later, so the next
        // queued task already reads the new count.
        editor.apply();
    }

    /** The app's time: the fixed time while one is set, otherwise the device clock. */
    private static long now() {
        CalendarUtils calendar = CalendarUtils.getInstance();
        // An overrideTime of -1000 means no fixed time is set.
        return calendar.overrideTime == -1000L ? System.currentTimeMillis() : calendar.overrideTime;
    }

    /** Number of the local calendar day of the given time. */
    private static long day(long time) {
        // floorDiv rounds down for times before the epoch: time 0 with an offset of minus five
        // hours gives day -1, where plain division would give 0.
        return Math.floorDiv(time + TimeZone.getDefault().getOffset(time), TimeUnit.DAYS.toMillis(1));
    }
}
