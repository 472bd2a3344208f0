package com.telteno.ms.ui;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.telteno.ms.ui.dialogs.BaseDialog;
import com.telteno.ms.ui.dialogs.ForgotSecurityCodeDialog;

/**
 * Hosts the forgotten-security-code help dialog and closes when the dialog does.
 */
public class ForgotSecurityCodeActivity extends FragmentActivity implements BaseDialog.DialogResultListener {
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
        finish();
    }
}
