/*
 * Shows the forgotten-security-code dialog over this activity, and ends the activity as soon as
 * the dialog reports any result. The dialog is shown from onPostResume and is looked up by its tag
 * first, so it is added once, even after the activity is recreated.
 */
package com.telteno.ms.ui;

import android.os.Bundle;

import com.telteno.ms.tracking.TrackableActivity;
import com.telteno.ms.ui.dialogs.BaseDialog;
import com.telteno.ms.ui.dialogs.ForgotSecurityCodeDialog;

/**
 * Hosts the forgotten-security-code help dialog and closes when the dialog does.
 */
public class ForgotSecurityCodeActivity extends TrackableActivity implements BaseDialog.DialogResultListener {
    private static final String DIALOG_TAG = "forgotsecuritycode.dialog";

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // A dialog restored after recreation is not shown a second time.
        if (getSupportFragmentManager().findFragmentByTag(DIALOG_TAG) == null) {
            new ForgotSecurityCodeDialog().show(getSupportFragmentManager(), DIALOG_TAG);
        }
    }

    @Override
    public void onDialogResult(String tag, int resultCode, Bundle data) {
        // Every tag and result code ends the activity the same way, and the data bundle is
        // ignored.
        finish();
    }

    @Override
    public final String getTrackingViewName() {
        return "forgot_security_code_activity";
    }
}
