/*
 * Routes the start button to activation: it uses the stored SAFE_ACTIVATION_CODE when there is
 * one, otherwise it takes a code from ActivateWithCodeDialog through onDialogResult. Both paths
 * call activate, which opens UpdateHelperActivity for a result. onActivityResult opens the main
 * screen on success, or shows an error dialog; when that dialog closes, onResult uses
 * relaunchCodeEntry to reopen the code entry after a refused key.
 */
package com.telteno.ms.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.tracking.TrackableActivity;
import com.telteno.ms.ui.dialogs.ActivateWithCodeDialog;
import com.telteno.ms.ui.dialogs.BaseDialog;
import com.telteno.ms.ui.tutorial.TutorialActivity;

/**
 * First-run welcome for a device without a Safe account. Start activates the app with the
 * activation code already held (from a Safe sign-in or a code page), or otherwise shows the code
 * entry (ActivateWithCodeDialog) and activates the typed code, through UpdateHelperActivity. When
 * the server accepts, the main screen opens; when it does not, its error shows, and after a
 * refused key (-19) the code entry opens again.
 */
public class WelcomeScreenActivity extends TrackableActivity implements View.OnClickListener,
        BaseDialog.DialogResultListener, AppDialog.IDialogListener {
    private static final int REQUEST_ACTIVATION = 1;
    private static final String CODE_ENTRY_TAG = "welcome.code_entry";
    private static final String ERROR_DIALOG_TAG = "welcome.error_dialog";

    /**
     * Set while the error dialog for a refused key is showing, and cleared when onResult reopens
     * the code entry.
     */
    private boolean relaunchCodeEntry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_screen_activity);
        findViewById(R.id.welcome_start_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        String heldCode = ApplicationSettings.getInstance().getString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE);
        // An empty string and a missing value both count as no code held.
        if (TextUtils.isEmpty(heldCode)) {
            showCodeEntry();
        } else {
            activate(heldCode);
        }
    }

    private void showCodeEntry() {
        ActivateWithCodeDialog codeEntry = new ActivateWithCodeDialog();
        codeEntry.setShowsDialog(true);
        // The tag lets onDialogResult tell the code entry's result from other dialogs.
        codeEntry.show2(getSupportFragmentManager(), CODE_ENTRY_TAG);
    }

    @Override
    public void onDialogResult(String tag, int resultCode, Bundle data) {
        if (CODE_ENTRY_TAG.equals(tag) && resultCode == RESULT_OK) {
            // Only an OK result from the code entry starts activation; the raw code is normalized
            // first.
            activate(UiHelper.normalizeActivationCode(data.getString("activation_dlg_subs_code")));
        }
    }

    private void activate(String subscriptionKey) {
        Intent activation = new Intent(this, UpdateHelperActivity.class);
        // Code 1 selects the activating message in UpdateHelperActivity.
        activation.putExtra("updatehelper.starting_dialog_code", 1);
        activation.putExtra("updatehelper.subscription_key", subscriptionKey);
        // False keeps the helper as a dialog over this screen instead of full screen.
        activation.putExtra("updatehelper.subscription_force_fullscreen", false);
        startActivityForResult(activation, REQUEST_ACTIVATION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_ACTIVATION) {
            return;
        }
        // Both RESULT_OK (-1) and 1 count as accepted; either one opens the main screen and closes
        // this one so it does not stay in the back stack.
        if (resultCode == RESULT_OK || resultCode == 1) {
            TutorialActivity.startMainActivity(this);
            finish();
        } else if (resultCode != RESULT_CANCELED) {
            // Recomputed on each error, so a refused key (-19) followed by a different error does
            // not reopen the code entry.
            relaunchCodeEntry = resultCode == -19;
            UiHelper.showErrorMessage(resultCode, this, this, ERROR_DIALOG_TAG);
        }
    }

    @Override
    public void onResult(int resultCode, String dialogTag) {
        // Reacts only to the error dialog this screen opened, and only once per refused key.
        if (ERROR_DIALOG_TAG.equals(dialogTag) && relaunchCodeEntry) {
            relaunchCodeEntry = false;
            showCodeEntry();
        }
    }

    @Override
    public void onItemSelected(int selected, String dialogTag) {
    }

    @Override
    public final String getTrackingViewName() {
        return "welcome_screen_activity";
    }
}
