/*
 * Shows a SafeLoginRequiredDialog whenever the activity resumes, unless a dialog with the same tag
 * is already attached. The activity finishes as soon as the dialog reports any result.
 */
package com.telteno.ms.ui;

import android.os.Bundle;

import com.telteno.ms.ui.dialogs.BaseDialog;
import com.telteno.ms.ui.dialogs.SafeLoginRequiredDialog;

public class SafeLoginRequiredActivity extends BaseFullScreenActivity implements BaseDialog.DialogResultListener {

    @Override
    public void onPostResume() {
        super.onPostResume();
        // The tag lookup stops a second dialog from stacking on each resume, for example after the
        // FragmentManager has restored the earlier one.
        if (getSupportFragmentManager().findFragmentByTag("safeloginrequired.dialog") == null) {
            SafeLoginRequiredDialog dialog = new SafeLoginRequiredDialog();
            dialog.setShowsDialog(true);
            dialog.show(getSupportFragmentManager(), "safeloginrequired.dialog");
        }
    }

    @Override
    protected final String createDialog(String action) {
        return null;
    }

    @Override
    public final void onDialogResult(String tag, int result, Bundle data) {
        Object[] resultArgs = {tag, result};
        // Every result, whatever its tag or code, closes the activity.
        finish();
    }

    @Override
    public final String getTrackingViewName() {
        return "safe_login_required_activity";
    }
}
