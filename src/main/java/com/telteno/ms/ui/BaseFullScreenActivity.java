package com.telteno.ms.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.telteno.ms.tracking.TrackableActivity;

/**
 * Base of the app's full-screen activities: the settings screens and the screens that only host
 * a dialog. It shows one {@link AppDialog} at a time through {@link #showDialog(String)}; the
 * subclass builds the dialog in {@link #createDialog(String)} and gets its buttons through
 * {@link #onResult(int, String)}. The open dialog survives recreation.
 */
public abstract class BaseFullScreenActivity extends TrackableActivity implements AppDialog.IDialogListener {

    private static final String KEY_CURRENT_DIALOG = "basefullscreenactivity.current_dialog";

    /** Tag of the AppDialog this screen shows now, or null. */
    protected String currentDialog;

    /**
     * Shows the dialog with the given id, usually through one of the AppDialog.show methods with
     * this activity as listener, and returns the tag it was shown under; null when the screen has
     * no such dialog or it could not be shown.
     */
    protected abstract String createDialog(String dialogId);

    protected BaseFullScreenActivity() {
    }

    protected BaseFullScreenActivity(byte unused) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            currentDialog = savedInstanceState.getString(KEY_CURRENT_DIALOG);
            reattachDialog();
        }
    }

    /** Once the screen is in front, it shows the dialogs its state asks for. */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        showDialogs();
    }

    /** Shows the dialogs the screen needs now; nothing by default. */
    protected void showDialogs() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_CURRENT_DIALOG, currentDialog);
    }

    /**
     * Shows the dialog with the given id unless another dialog of this screen is open. Afterwards
     * {@link #currentDialog} is null when nothing could be shown.
     */
    protected void showDialog(String dialogId) {
        if (currentDialog == null) {
            currentDialog = createDialog(dialogId);
        }
    }

    /**
     * A dialog button, cancel or dismissal. The codes are AppDialog's: 1 cancel, 2 positive,
     * 3 negative, 4 neutral, 5 dismissed. Subclasses that override this call super, so the
     * dialog counts as closed.
     */
    @Override
    public void onResult(int resultCode, String dialogTag) {
        if (dialogTag != null && dialogTag.equals(currentDialog)) {
            currentDialog = null;
        }
    }

    /**
     * An item of a choice dialog was picked. The dialog reports its closing through
     * {@link #onResult(int, String)} as well, so nothing is cleared here.
     */
    @Override
    public void onItemSelected(int selected, String dialogTag) {
    }

    /**
     * An AppDialog comes back from saved state without its listener, so this screen takes that
     * role again; a dialog that did not come back is forgotten.
     */
    private void reattachDialog() {
        if (currentDialog == null) {
            return;
        }
        final Fragment fragment = getSupportFragmentManager().findFragmentByTag(currentDialog);
        if (fragment instanceof AppDialog.LocalDialog) {
            ((AppDialog.LocalDialog) fragment).listener = this;
            AppDialog.LocalDialog.dialogShowing = true;
        } else {
            currentDialog = null;
        }
    }
}
