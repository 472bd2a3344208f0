/*
 * Shows the EULA-updated dialog as a fragment once the activity has resumed, and closes the
 * activity when the dialog reports any result.
 */
package com.telteno.ms.ui;

import android.os.Bundle;

import com.telteno.ms.ui.dialogs.BaseDialog;
import com.telteno.ms.ui.dialogs.EulaUpdatedDialog;

public class EulaUpdatedActivity extends BaseFullScreenActivity implements BaseDialog.DialogResultListener {

    @Override
    protected final String createDialog(String tag) {
        return null;
    }

    @Override
    public void onPostResume() {
        super.onPostResume();

        // Looking up the tag first means a resume, or a recreation with the fragment restored,
        // does not add a second copy.
        if (getSupportFragmentManager().findFragmentByTag("eulaupdated.dialog") == null) {
            final EulaUpdatedDialog newDialog = new EulaUpdatedDialog();
            newDialog.setShowsDialog(true);
            newDialog.show2(getSupportFragmentManager(), "eulaupdated.dialog");
        }
    }

    @Override
    public final void onDialogResult(String tag, int result, Bundle data) {
        // The tag, result code and data are ignored. Any dialog outcome closes the activity.
        finish();
    }

    @Override
    public final String getTrackingViewName() {
        return "eula_update_activity";
    }
}
