package com.telteno.ms.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.dialogs.BaseDialog;
import com.telteno.ms.ui.dialogs.EnterSecurityCodeDialog;
import com.telteno.ms.ui.dialogs.SettingsLockedDialog;

import app.scan.Logger;
import app.scan.ProtectionManager;
import app.scan.SafeLoginLauncher;

/**
 * Base of the pages of the main screen. It gives each page:
 * <ul>
 * <li>a main-thread {@link #handler} that passes messages to {@link #handleMessage(Message)} while
 * the page is attached, so work from callbacks and dialogs runs in order on the UI thread;</li>
 * <li>{@link #onFeatureStart()} and {@link #onFeatureStop()} while the page is resumed, and the
 * page view tracking;</li>
 * <li>one {@link AppDialog} at a time ({@link #showDialog(String)}, {@link #createDialog(String)},
 * {@link #onResult(int, String)});</li>
 * <li>the parental-control security code check ({@link #requestSecurityCode(int, boolean, String)}):
 * a right code sends the requested message, a wrong code message 2 and a cancelled or refused
 * check message 4;</li>
 * <li>the quick tips link after the status text ({@link #createLinkSpan()},
 * {@link #fitStatusTitle(TextView)});</li>
 * <li>loader callbacks that deliver an app list ({@link #createAppListLoader()},
 * {@link #onListLoaded(Object)}).</li>
 * </ul>
 */
public abstract class BaseFeatureView extends Fragment implements Handler.Callback,
        AppDialog.IDialogListener, BaseDialog.DialogResultListener, TrackingHelper.ITrackableView {

    private static final String SECURITY_CODE_DIALOG_TAG = "base_feature_view.sec_code_dialog";
    private static final String SETTINGS_LOCKED_DIALOG_TAG = "base_feature_view.settings_locked_dialog";

    private static final String KEY_SECURITY_DIALOG_TAG = "base_feature_view.security_dialog_tag";
    private static final String KEY_SECURITY_CALLBACK = "base_feature_view.security_callback";

    /** Sent when the security code was wrong. */
    private static final int MSG_SECURITY_CODE_WRONG = 2;
    /** Sent when the security code check was cancelled or is not possible. */
    private static final int MSG_SECURITY_CODE_CANCELLED = 4;

    /** Page view event of the tracker. */
    private static final int EVENT_VIEW_SHOWN = 5;

    protected final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // A message that arrives after the page left its activity has nothing to act on.
            return isAdded() && BaseFeatureView.this.handleMessage(msg);
        }
    });

    /** Tag of the AppDialog this page shows now, or null. */
    protected String dialog;

    private String securityDialogTag;
    private int securityCallback;
    private LoaderManager.LoaderCallbacks<Object> loaderCallbacks;

    /**
     * Name of the page in the app log.
     */
    protected abstract String getLogTag();

    /**
     * Name of the page as a tracked view.
     */
    @Override
    public abstract String getTrackingName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The security code dialog is a child of this page and comes back with it.
            securityDialogTag = savedInstanceState.getString(KEY_SECURITY_DIALOG_TAG);
            securityCallback = savedInstanceState.getInt(KEY_SECURITY_CALLBACK);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_SECURITY_DIALOG_TAG, securityDialogTag);
        outState.putInt(KEY_SECURITY_CALLBACK, securityCallback);
    }

    @Override
    public void onResume() {
        super.onResume();
        onFeatureStart();
    }

    @Override
    public void onPause() {
        onFeatureStop();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * The page became visible: it is tracked as a view. Subclasses call super first and then
     * refresh their content.
     */
    public void onFeatureStart() {
        TrackingHelper.getInstance().trackEvent(EVENT_VIEW_SHOWN, this);
    }

    /**
     * The page is about to be hidden. Subclasses release here what they took in
     * {@link #onFeatureStart()} and call super last; the base keeps nothing to release.
     */
    public void onFeatureStop() {
    }

    /**
     * Messages of the page. The base handles none; subclasses pass the messages they do not know
     * on to super.
     */
    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    // ---------------------------------------------------------------------------------------
    // AppDialog

    /**
     * Shows the AppDialog with the given id and returns the tag it was shown under, or null when
     * the page has no such dialog or it could not be shown. Pages with dialogs override it, with
     * this page as the dialog's listener, and pass unknown ids on to super.
     */
    protected String createDialog(String dialogId) {
        return null;
    }

    /**
     * Shows the dialog with the given id unless another dialog of this page is open. Afterwards
     * {@link #dialog} is null when nothing could be shown.
     */
    protected void showDialog(String dialogId) {
        if (dialog == null) {
            dialog = createDialog(dialogId);
            if (dialog == null) {
                Logger.debug(getLogTag(), "dialog " + dialogId + " was not shown");
            }
        }
    }

    /**
     * A button, cancel or dismissal of an AppDialog (codes 1 cancel, 2 positive, 3 negative,
     * 4 neutral, 5 dismissed). Subclasses that override this call super, so the dialog counts as
     * closed.
     */
    @Override
    public void onResult(int resultCode, String dialogTag) {
        if (dialogTag != null && dialogTag.equals(dialog)) {
            dialog = null;
        }
    }

    /**
     * An item of a choice dialog was picked. The closing of the dialog arrives through
     * {@link #onResult(int, String)} as well, so nothing is cleared here.
     */
    @Override
    public void onItemSelected(int selected, String dialogTag) {
    }

    /**
     * Called by the host just before it saves its state. The main screen builds new page
     * fragments after a restore, so an AppDialog of this page could not report back then; it is
     * closed here.
     */
    public void saveFragmentState() {
        final FragmentActivity activity = getActivity();
        if (dialog != null && activity != null) {
            final String tag = dialog;
            dialog = null;
            AppDialog.dismissDialog(tag, activity);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Security code

    /**
     * Asks for the parental-control security code before the action of callbackMessage. When the
     * code is not required the message is sent at once. The dialog is shown under dialogTag, or
     * under "base_feature_view.sec_code_dialog" when it is null. A signed-in child profile cannot
     * enter the code and gets the "settings locked" dialog instead.
     */
    protected final void requestSecurityCode(int callbackMessage, boolean required, String dialogTag) {
        if (!required) {
            handler.sendEmptyMessage(callbackMessage);
            return;
        }
        if (!isAdded() || getChildFragmentManager().isStateSaved()) {
            handler.sendEmptyMessage(MSG_SECURITY_CODE_CANCELLED);
            return;
        }
        final FragmentManager fragmentManager = getChildFragmentManager();
        final ApplicationSettings settings = ApplicationSettings.getInstance();
        if (settings.getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)
                && settings.getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD)) {
            if (fragmentManager.findFragmentByTag(SETTINGS_LOCKED_DIALOG_TAG) == null) {
                securityDialogTag = SETTINGS_LOCKED_DIALOG_TAG;
                securityCallback = 0;
                final SettingsLockedDialog lockedDialog = new SettingsLockedDialog();
                lockedDialog.setShowsDialog(true);
                lockedDialog.show2(fragmentManager, SETTINGS_LOCKED_DIALOG_TAG);
            }
            return;
        }
        final String tag = dialogTag != null ? dialogTag : SECURITY_CODE_DIALOG_TAG;
        // One check at a time: the dialog that is open answers for the first request.
        if (fragmentManager.findFragmentByTag(tag) != null) {
            return;
        }
        securityDialogTag = tag;
        securityCallback = callbackMessage;
        final EnterSecurityCodeDialog codeDialog = new EnterSecurityCodeDialog();
        codeDialog.setShowsDialog(true);
        codeDialog.show2(fragmentManager, tag);
    }

    /**
     * Results of the dialogs of this page. The base answers the security code and "settings
     * locked" dialogs; subclasses handle their own dialogs and pass other tags on to super.
     */
    @Override
    public void onDialogResult(String tag, int resultCode, Bundle data) {
        if (tag == null || !tag.equals(securityDialogTag)) {
            return;
        }
        final int callback = securityCallback;
        securityDialogTag = null;
        securityCallback = 0;

        if (SETTINGS_LOCKED_DIALOG_TAG.equals(tag)) {
            // The link of the dialog lets the child device switch to another user.
            if (resultCode == DialogInterface.BUTTON_NEUTRAL && getActivity() != null) {
                SafeLoginLauncher.startSafeSwitchUser(getActivity().getApplicationContext());
            }
            handler.sendEmptyMessage(MSG_SECURITY_CODE_CANCELLED);
        } else if (resultCode == Activity.RESULT_OK) {
            if (data != null && data.getBoolean("enter_security_code_dlg_is_code_correct")) {
                handler.sendEmptyMessage(callback);
            } else {
                handler.sendEmptyMessage(MSG_SECURITY_CODE_WRONG);
            }
        } else if (resultCode == DialogInterface.BUTTON_NEUTRAL) {
            // "Trouble logging in": the code is recovered on its own screen.
            launchIntent(new Intent(getActivity(), ForgotSecurityCodeActivity.class));
            handler.sendEmptyMessage(MSG_SECURITY_CODE_CANCELLED);
        } else {
            handler.sendEmptyMessage(MSG_SECURITY_CODE_CANCELLED);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Status text

    /**
     * The link appended to the status text, usually opening the page's quick tips; null for no
     * link.
     */
    protected ClickableSpan createLinkSpan() {
        return null;
    }

    /**
     * Fits the size of a status text to the status titles of all pages and appends the page's
     * link. It can be called again after the text changed; the link is then added once more in
     * place of the old one.
     */
    protected final void fitStatusTitle(TextView statusView) {
        FeatureViewTitleTextSizeSetter.fitStatusTitle(statusView);
        final ClickableSpan span = createLinkSpan();
        final FragmentActivity activity = getActivity();
        if (span != null && activity != null) {
            TextViewUtilities.appendClickableSpan(activity, statusView, span);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Navigation and state

    /**
     * Starts an activity for the page; an intent no app can handle is logged and ignored.
     */
    protected final void launchIntent(Intent intent) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.warn(getLogTag(), "no activity for " + intent);
        }
    }

    /**
     * True while the page is in its activity and has its view.
     */
    protected final boolean isUiReady() {
        return isAdded() && !isRemoving() && !isDetached() && getView() != null;
    }

    /**
     * True while an on-demand scan runs.
     */
    protected final boolean isScanActive() {
        return ProtectionManager.getInstance().getScanStateHandler().isScanning();
    }

    /**
     * The user confirmed the result of a scan: the antivirus page goes back to idle.
     */
    protected final void notifyOkClicked() {
        final ScanStateHandler scanStateHandler = ProtectionManager.getInstance().getScanStateHandler();
        scanStateHandler.scanningState = ScanStateHandler.ScanningState.IDLE;
        scanStateHandler.onIdle();
        scanStateHandler.notifyStateChanged();
    }

    /**
     * Builds the page view again, so that everything the page reads when it is created and resumed
     * is read anew.
     */
    public void refreshView() {
        if (!isAdded() || isRemoving()) {
            return;
        }
        final FragmentManager fragmentManager = getParentFragmentManager();
        if (fragmentManager.isStateSaved()) {
            return;
        }
        // Two transactions, run in order: the view is destroyed and then created again.
        fragmentManager.beginTransaction().detach(this).commit();
        fragmentManager.beginTransaction().attach(this).commit();
    }

    /**
     * An in-app purchase flow ended, successfully or not. Pages that lock their controls while a
     * purchase runs unlock them here and call super; the base has nothing locked.
     */
    protected void onPurchaseFlowEnded() {
    }

    // ---------------------------------------------------------------------------------------
    // App list loading

    /**
     * The loader of the app list of this page; pages that show an app list override it. It is used
     * once the page starts loading with {@link #getDataLoaderCallbacks()}.
     */
    public Loader<?> createAppListLoader() {
        return null;
    }

    /**
     * The loaded app list, on the main thread.
     */
    public void onListLoaded(Object result) {
    }

    /**
     * Loader callbacks that create the loader with {@link #createAppListLoader()} and hand its
     * result to {@link #onListLoaded(Object)}, for LoaderManager.initLoader.
     */
    protected final LoaderManager.LoaderCallbacks<Object> getDataLoaderCallbacks() {
        if (loaderCallbacks == null) {
            loaderCallbacks = new LoaderManager.LoaderCallbacks<Object>() {
                @Override
                @SuppressWarnings("unchecked")
                public Loader<Object> onCreateLoader(int id, Bundle args) {
                    return (Loader<Object>) createAppListLoader();
                }

                @Override
                public void onLoadFinished(Loader<Object> loader, Object data) {
                    onListLoaded(data);
                }

                @Override
                public void onLoaderReset(Loader<Object> loader) {
                    // The page keeps only figures taken from the list, so there is nothing to drop.
                }
            };
        }
        return loaderCallbacks;
    }
}
