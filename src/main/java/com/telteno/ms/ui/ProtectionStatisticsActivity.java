/*
 * Hosts the protection statistics dialog in a full-screen activity and finishes as soon as that
 * dialog reports any result. If the launching intent set EXTRA_OPEN_SETTINGS_ON_CLOSE, the
 * home-or-upgrade screen is opened first.
 */
package com.telteno.ms.ui;

import android.content.Intent;
import android.os.Bundle;

import com.telteno.ms.ui.dialogs.BaseDialog;
import com.telteno.ms.ui.dialogs.ProtectionStatisticDialog;

import app.scan.NotificationIntents;

public class ProtectionStatisticsActivity extends BaseFullScreenActivity implements BaseDialog.DialogResultListener {
    /**
     * Intent extra key; a missing extra reads as false, so the screen just closes.
     */
    public static String EXTRA_OPEN_SETTINGS_ON_CLOSE = "e1";

    private boolean openSettingsOnClose;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        openSettingsOnClose = getIntent().getBooleanExtra(EXTRA_OPEN_SETTINGS_ON_CLOSE, false);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();

        // The dialog is created only when no fragment with this tag exists, so resuming or
        // recreating the activity does not stack a second copy.
        if (getSupportFragmentManager().findFragmentByTag("protection_statistic_dialog") == null) {
            ProtectionStatisticDialog fragment = new ProtectionStatisticDialog();
            fragment.setShowsDialog(true);
            fragment.show2(getSupportFragmentManager(), "protection_statistic_dialog");
        }
    }

    @Override
    protected final String createDialog(String string) {
        return null;
    }

    @Override
    public final String getTrackingViewName() {
        return "protection_statistics_activity";
    }

    @Override
    public final void onDialogResult(String tag, int resultCode, Bundle data) {
        // The tag and result code are ignored, so any way of closing the dialog ends here.
        if (openSettingsOnClose) {
            Intent mainActivity = NotificationIntents.createHomeOrUpgradeIntent(this);
            startActivity(mainActivity);
        }

        finish();
    }
}
