/*
 * When the system time is changed, recomputes the offset from the NtpClock and saves it under the
 * same settings key that GenericService writes, so the stored offset follows the new clock.
 */
package com.telteno.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.telteno.ms.settings.ApplicationSettings;

import app.scan.NtpClock;

public class TimeChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        if (!action.equals(android.content.Intent.ACTION_TIME_CHANGED)) {
            return;
        }

        NtpClock clock = NtpClock.getInstance(context);
        // The clock's offset plus the elapsed time since boot gives the current reference time,
        // which toWallClockOffset turns into the stored value.
        long elapsedBase = clock.getOffset() + SystemClock.elapsedRealtime();
        long val = NtpClock.toWallClockOffset(elapsedBase);
        ApplicationSettings settings = ApplicationSettings.getInstance();
        settings.put(ApplicationSettings.Key.CURRENT_SYSTEM_TIME_OFFSET_TO_REAL_TIME, settings.serializer.serialize(val, long.class));

    }
}
