/*
 * Base class for the app's dialogs. Subclasses set resultCode and resultData before dismissing.
 * Both fields survive recreation through the saved state. onDismiss delivers them, together with
 * the fragment's tag, to the nearest parent fragment or activity that implements
 * DialogResultListener. show2 avoids stacking two dialogs under one tag, and dismissSafely closes
 * the dialog even after the host has saved its state.
 */
package com.telteno.ms.ui.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public abstract class BaseDialog extends DialogFragment {
    public interface DialogResultListener {
        void onDialogResult(String tag, int resultCode, Bundle data);
    }

    public boolean shown;

    protected BaseDialog(){}

    /**
     * The default is -2, so a dialog closed without setting a result reports -2.
     */
    int resultCode = -2;
    Bundle resultData = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            resultCode = savedInstanceState.getInt("BaseDialog.extra.result.code");
            resultData = savedInstanceState.getBundle("BaseDialog.extra.result.data");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getDialog() != null) {
            // Taps outside the window never cancel the dialog. getDialog() is null when the
            // fragment is embedded with showsDialog off, so the check is needed.
            getDialog().setCanceledOnTouchOutside(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("BaseDialog.extra.result.code", resultCode);
        outState.putBundle("BaseDialog.extra.result.data", resultData);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            // For a retained instance, the dialog's view is destroyed on a configuration change;
            // clearing its dismiss message stops that teardown from dismissing the fragment and
            // firing onDismiss.
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    public void show2(final FragmentManager host, final String tag) {
        shown = false;
        // If the manager already holds a fragment with this tag, nothing is shown.
        if (host.findFragmentByTag(tag) == null) {
            super.show(host, tag);
        }
    }

    /** Dismisses the dialog also after the host saved its state; does nothing once detached. */
    public void dismissSafely() {
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // No result is delivered when the fragment is detached or being removed at the moment it
        // is dismissed.
        final boolean isOk = isAdded() && !isRemoving();
        if (isOk) {
            // Walk up the parent fragments to find a result listener, falling back to the activity
            Fragment parentFragment = getParentFragment();
            Object candidate = parentFragment;
            do {
                if (candidate == null) {
                    candidate = getActivity();
                    if (candidate == null || !DialogResultListener.class.isAssignableFrom(candidate.getClass())) {
                        candidate = null;
                    }
                    break;
                }
                if (DialogResultListener.class.isAssignableFrom(candidate.getClass())) {
                    break;
                }
                parentFragment = parentFragment.getParentFragment();
                candidate = parentFragment;
            } while (true);

            final DialogResultListener listener = (DialogResultListener) candidate;
            if (listener != null) {
                listener.onDialogResult(getTag(), resultCode, resultData);
            }
        }
        super.onDismiss(dialog);
    }
}
