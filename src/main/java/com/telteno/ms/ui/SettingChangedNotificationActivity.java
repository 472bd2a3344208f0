/*
 * Picks its presentation from one intent extra: the screen lock type shows only
 * ScreenLockDisabledDialog with no layout, and any other value, including a missing one, shows the
 * notice layout with an OK button. Either path finishes the activity once the user responds.
 */
package com.telteno.ms.ui;

import android.os.Bundle;
import android.view.View;

import com.telteno.ms.R;
import com.telteno.ms.tracking.TrackableActivity;
import com.telteno.ms.ui.dialogs.BaseDialog;
import com.telteno.ms.ui.dialogs.ScreenLockDisabledDialog;

/**
 * Tells the user about a security setting that changed outside the app. Extra
 * extra_setting_notification_type: 50001 the screen lock was removed (AntiTheftManager), shown
 * with the dialog that offers the anti-theft setup again; 50002 the alarm was silenced with a
 * reset (AlarmSilencerActivity), shown as a notice.
 */
public class SettingChangedNotificationActivity extends TrackableActivity
        implements BaseDialog.DialogResultListener, View.OnClickListener {
    private static final int TYPE_SCREEN_LOCK_DISABLED = 50001;
    private static final String DIALOG_TAG = "settingchanged.screenlock.dialog";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // For the screen lock notice no layout is set, so the dialog is the only thing shown.
        if (!isScreenLockNotice()) {
            setContentView(R.layout.setting_changed_notification_activity);
            findViewById(R.id.setting_changed_ok).setOnClickListener(this);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Shown after resume, once fragment transactions are allowed. The tag lookup skips a
        // dialog the fragment manager already restored after recreation, so there are never two.
        if (isScreenLockNotice() && getSupportFragmentManager().findFragmentByTag(DIALOG_TAG) == null) {
            new ScreenLockDisabledDialog().show(getSupportFragmentManager(), DIALOG_TAG);
        }
    }

    private boolean isScreenLockNotice() {
        return getIntent().getIntExtra("extra_setting_notification_type", 0) == TYPE_SCREEN_LOCK_DISABLED;
    }

    @Override
    public void onDialogResult(String tag, int resultCode, Bundle data) {
        // Any result of the dialog, whatever its code, closes the screen.
        finish();
    }

    @Override
    public void onClick(View view) {
        finish();
    }

    @Override
    public final String getTrackingViewName() {
        return "setting_changed_notification_activity";
    }
}
