/*
 * Shows the sidegrade promo dialog when the activity resumes and closes itself once the dialog
 * reports a result.
 */
package com.telteno.ms.ui;

import android.os.Bundle;

import com.telteno.ms.ui.dialogs.BaseDialog;
import com.telteno.ms.ui.dialogs.SidegradePromoDialog;

public class SidegradePromoActivity extends BaseFullScreenActivity implements BaseDialog.DialogResultListener {

    @Override
    public void onPostResume() {
        super.onPostResume();

        // The fragment manager keeps the dialog under this tag, so later resumes or recreation do
        // not stack a second one.
        if (getSupportFragmentManager().findFragmentByTag("sidegradepromo.dialog") == null) {
            final SidegradePromoDialog dlg = new SidegradePromoDialog();
            dlg.setShowsDialog(true);
            dlg.show2(getSupportFragmentManager(), "sidegradepromo.dialog");
        }
    }

    @Override
    protected final String createDialog(final String id) {
        return null;
    }

    @Override
    public final void onDialogResult(final String tag, final int result, final Bundle data) {

        final Object[] logArgs = {tag, result};

        // Any result from the dialog ends the activity.
        finish();
    }

    @Override
    public final String getTrackingViewName() {
        return "sidegrade_promo_activity";
    }
}
