/*
 * Implements the local statistics contract on top of one private shared-preferences file. isActive
 * is always false. resetStats compares a stored timestamp with the current time, which may be a
 * fixed override time, and overwrites the stored value when it lies in the past.
 */
package com.telteno.ms.tracking.local.businesslogic;

import android.content.Context;
import android.content.SharedPreferences;

import app.scan.CalendarUtils;

public class LocalStatsBusinessLogicImpl implements LocalStatsBusinessLogic {
    private Context context;
    private final int mode;

    public LocalStatsBusinessLogicImpl(final Context context) {
        this.context = context;
        this.mode = 0;
    }

    @Override
    public final synchronized boolean isActive() {
        return false;
    }

    @Override
    public final synchronized void resetStats() {
        final SharedPreferences sharedPreferences = context.getSharedPreferences("xxxxx007", Context.MODE_PRIVATE);
        // A missing key reads as 0, and 0 is excluded by the check below, so a value that was
        // never stored is never touched.
        final long lastTimestamp = sharedPreferences.getLong("c0", 0);
        final CalendarUtils calendar = CalendarUtils.getInstance();
        // -1000 marks that no fixed time is set
        final long currentTime = calendar.overrideTime == -1000L ?
                System.currentTimeMillis() : calendar.overrideTime;
        // Any nonzero value earlier than now is replaced with -1. Since -1 is itself nonzero and
        // earlier than now, every later call writes -1 again.
        if (lastTimestamp < currentTime && lastTimestamp != 0) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong("c0", -1);
            editor.apply();
        }
    }
}
