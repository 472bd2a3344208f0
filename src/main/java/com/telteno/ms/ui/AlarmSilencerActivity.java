/*
 * Stays on screen while an alarm plays and silences it through the anti-theft preference store on
 * any touch, key press, screen-on, user-present or media-button broadcast. Each silence call
 * passes the "alarm_reset" flag of the activity's current intent. An intent carrying
 * "alarm_stopped", at start or when delivered later, finishes the activity. On destroy, if
 * "alarm_reset" was set, the setting-changed notification screen is opened.
 */
package com.telteno.ms.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.telteno.ms.tracking.TrackableActivity;

import app.scan.AntiTheftManager;

public class AlarmSilencerActivity extends TrackableActivity {

    /**
     * Reads the flag from the activity's current intent, not from the broadcast, so an intent
     * replaced in onNewIntent changes the value used here.
     */
    private final BroadcastReceiver resetReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            intent.getAction();
            final boolean resetAlarms = AlarmSilencerActivity.this.getIntent().getBooleanExtra(
                    "alarm_reset", false);
            AntiTheftManager.getInstance().getPreferenceStore().silenceAlarm(resetAlarms);
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final boolean requestStopAlarms = getIntent().getBooleanExtra(
                "alarm_stopped", false);
        // finish does not return early. The rest of onCreate still runs, so the receiver is
        // registered even then and stays paired with the unregister in onDestroy.
        if (requestStopAlarms) {
            finish();
        }

        UiHelper.unlockOrientation(this);

        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_MEDIA_BUTTON);

        // Registered on the application context, so it is not removed with the activity
        // automatically and must be unregistered in onDestroy.
        getApplicationContext().registerReceiver(resetReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // Unregistered first, so no broadcast can silence the alarm while the activity is being
        // torn down.
        getApplicationContext().unregisterReceiver(resetReceiver);

        // The flag is read before super.onDestroy, from whichever intent was last set.
        final boolean resetAlarms =
                getIntent().getBooleanExtra("alarm_reset", false);
        super.onDestroy();

        if (resetAlarms) {
            final Intent navigateSACIntent = new Intent(this, SettingChangedNotificationActivity.class);
            // NEW_TASK allows the start from this context, and REORDER_TO_FRONT brings an existing
            // instance of that screen forward instead of stacking a new one.
            navigateSACIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
            navigateSACIntent.putExtra("extra_setting_notification_type",
                    50002);
            startActivity(navigateSACIntent);
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent e) {
        // Only the initial press silences. Moves, releases and other actions fall through to the
        // default handling.
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            final boolean resetAlarmsIfNeeded = getIntent().getBooleanExtra(
                    "alarm_reset", false);
            AntiTheftManager.getInstance().getPreferenceStore().silenceAlarm(resetAlarmsIfNeeded);

            // Consume the event by returning true
            return true;
        }

        return super.onTouchEvent(e);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Key-down events, including repeats, are consumed without calling super, so they do not
        // get their default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            final boolean resetAlarmsIfNeeded = getIntent().getBooleanExtra(
                    "alarm_reset", false);
            AntiTheftManager.getInstance().getPreferenceStore().silenceAlarm(resetAlarmsIfNeeded);

            // Consume the event by returning true
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        // The new intent is stored so that later reads of "alarm_reset" in the receiver, touch and
        // key handlers and onDestroy use the newest extras.
        setIntent(intent);
        final boolean requestStopAlarms = intent.getBooleanExtra(
                "alarm_stopped", false);
        if (requestStopAlarms) {
            finish();
        }
    }

    @Override
    public final String getTrackingViewName() {
        return "alarm_silencer_activity";
    }
}
