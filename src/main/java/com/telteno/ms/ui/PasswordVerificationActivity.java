/*
 * Asks for the security code before an action raised by the activity monitor may go ahead, and
 * reports the outcome through a broadcast. onPostResume reads the launching intent and posts the
 * first message. handleMessage then acts as a small state machine: SHOW_VERIFICATION_DIALOG keeps
 * the action to run after a correct code in followUpMessage (taken from arg1) and shows the code
 * dialog. onDialogResult routes each dialog's button by fragment tag, either posting the next
 * message or ending through sendResultBroadcast, which broadcasts success, fail or cancel and then
 * finishes. failedAttempts and followUpMessage survive recreation through the saved instance
 * state.
 */
package com.telteno.ms.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.widget.Toast;

import com.telteno.ms.R;
import com.telteno.ms.accessibility.FsAccessibility;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.engine.ProtectionService;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.ui.dialogs.AddMoreTimeDialog;
import com.telteno.ms.ui.dialogs.ApplicationBlockedDialog;
import com.telteno.ms.ui.dialogs.BaseDialog;
import com.telteno.ms.ui.dialogs.BlockedByTimeUsageDialog;
import com.telteno.ms.ui.dialogs.EnterSecurityCodeDialog;
import com.telteno.ms.ui.dialogs.SettingsLockedDialog;

import app.scan.AppControlDatabase;
import app.scan.DeviceIdProvider2;
import app.scan.ProtectionFeature;
import app.scan.ProtectionManager;
import app.scan.SafeLoginLauncher;

public class PasswordVerificationActivity extends BaseFullScreenActivity implements Handler.Callback, BaseDialog.DialogResultListener{
	/**
	 * Result actions broadcast by sendResultBroadcast; exactly one goes out for each outcome that
	 * ends through that method.
	 */
	final private static  String FS_BROADCAST_PASSWORD_VERIFICATION_SUCCESS = "telteno.CustomBroadcastIntent.password_verification_success";
	final private static  String FS_BROADCAST_PASSWORD_VERIFICATION_FAIL = "telteno.CustomBroadcastIntent.password_verification_fail";
    final private static  String FS_BROADCAST_PASSWORD_VERIFICATION_CANCEL_BY_SYSTEM_UI = "telteno.CustomBroadcastIntent.password_verification_cancel_by_system_ui";

	/**
	 * Marks the intent that comes back from accessibility settings. onPostResume treats it
	 * as a failed verification.
	 */
	final private static String ACTION_ACCESSIBILITY_SETTINGS_MESSAGE = "action_87dbvklqy,082";

	/**
	 * Handler what codes. SHOW_VERIFICATION_DIALOG and SECURITY_CODE_MISSMATCH carry the code to
	 * run after a correct entry in arg1, so a retry keeps the same follow-up.
	 */
	final private static int SECURITY_CODE_MISSMATCH = 6;
    final private static int BLOCKED_APPLICATION_USER_REQUEST            = 3;
    final private static int SHOW_ADD_MORE_TIME_DIALOG                   = 5;
    final private static int REMOVE_PASSWORD_VERIFICATION_MESSAGE_AFTER_APP_CONTROL_DISABLED_ACTION = 7;
    final private static int APPLICATION_CONTROL_DONE_ACTION             = 8;
    final private static int REMOVE_PASSWORD_VERIFICATION_MESSAGE        = 10;
    final private static int PASSWORD_VERIFICATION_FAIL_MESSAGE          = 12;
    final private static int REMOVE_CANCEL_BY_SYSTEM_UI_MESSAGE          = 13;

    final private static int SHOW_VERIFICATION_DIALOG                    = 1;
    final private static int HIDE_PCEL                                   = 14;

	final private static int ALREADY_APPLICATION_SECURITY_ENABLED = 11;

    /**
     * Fragment tags; they stop a second copy of a dialog from being shown and let onDialogResult
     * tell the dialogs apart.
     */
    final private String editorDialogTag = "pwdVerAct.editor_dialog";
    final private String confirmAppControlTag = "pwdVerAct.confirm_dialog.app.control";
    final private String blockedByTimeUsageTag = "pwdVerAct.blocked_by_time_usage";
    final private String addMoreTimeTag = "pwdVerAct.add_more_time";
    final private String settingsLockedDialogTag = "pwdVerAct.settings_locked_dialog";
    /**
     * Bundle keys for the two counters saved in onSaveInstanceState.
     */
    final private String failedAuthenticationKey = "pwdVerAct.failed_authentication";
    final private String followUpMessageKey = "pwdVerAct.follow_up_message";

    private Handler handler;

    /**
     * Wrong entries so far; once it reaches 3, the next SHOW_VERIFICATION_DIALOG broadcasts a
     * failure instead of asking again.
     */
    private int failedAttempts;
    /**
     * The what code to post after a correct code, or 0 when nothing is pending; it is cleared each
     * time the code dialog reports back.
     */
    private int followUpMessage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.password_verification_activity);
		handler = new Handler(this);

        // Restore state
        if (savedInstanceState != null) {
            // Without these, recreating the activity would reset the attempt count to zero and
            // drop the pending follow-up action.
            failedAttempts = savedInstanceState.getInt(failedAuthenticationKey);
            followUpMessage = savedInstanceState.getInt(followUpMessageKey);
        }
	}

	@Override
	protected void onPostResume(){
        super.onPostResume();

        if (DeviceIdProvider2.isMultiWindowCapable()) {
            // Only a stored value of 1 counts as enabled; a missing setting reads as -1 and skips
            // the check.
            boolean is_multiwindow_enabled = Settings.System.getInt(MobileSecurityApplication.getInstance().getContentResolver(), "multi_window_enabled", -1) == 1;
            if (is_multiwindow_enabled) {
                // checkMultiWindow is called with true only after a call with false has returned
                // true.
                if (DeviceIdProvider2.checkMultiWindow(false)) {
                    DeviceIdProvider2.checkMultiWindow(true);
                }
            }
        }

        // An intent carrying this action comes back from the accessibility settings opened by
        // REMOVE_PASSWORD_VERIFICATION_MESSAGE, and it is treated as a failed verification.
        if (ACTION_ACCESSIBILITY_SETTINGS_MESSAGE.equals(getIntent().getAction())) {
            handler.sendEmptyMessage(PASSWORD_VERIFICATION_FAIL_MESSAGE);
        } else{
            Bundle extras = getIntent().getExtras();

            // The extras are checked in a fixed order: exploiter first, then blocked application,
            // then extra time. The first match posts its message and returns. With no extras, or
            // none matching, the activity finishes without any broadcast.
            if (extras != null) {
                if(extras.getBoolean("com.telteno.activitymonitor.extra.EXPLOITER_BEING_BLOCKED")) {
                    // A correct code then runs APPLICATION_CONTROL_DONE_ACTION, which broadcasts
                    // success.
                    Message message = handler.obtainMessage(SHOW_VERIFICATION_DIALOG, APPLICATION_CONTROL_DONE_ACTION, 0);
                    handler.sendMessage(message);
                    return;
                }

                // The blocked-app case needs the app name as well as the flag. It asks for no code
                // yet: the policy dialog comes first and the code is requested only if the user
                // confirms.
                if (extras.getBoolean("com.telteno.activitymonitor.extra.APPLICATION_BEING_BLOCKED") && extras.getString("com.telteno.activitymonitor.extra.BLOCKED_APP_NAME") != null) {
                    handler.sendEmptyMessage(BLOCKED_APPLICATION_USER_REQUEST);
                    return;
                }

                if (extras.getBoolean("com.telteno.activitymonitor.extra.EXTRA_ADD_ADHOC_TIME_REQUESTED")) {
                    Message message = handler.obtainMessage(SHOW_VERIFICATION_DIALOG, SHOW_ADD_MORE_TIME_DIALOG, 0);
                    handler.sendMessage(message);
                    return;
                }
            }

            finish();
        }
	}

    @Override
    public void onPause() {
        // Clears every pending message so none runs while paused; onPostResume posts again from
        // the intent when the screen returns.
        handler.removeCallbacksAndMessages(null);

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(failedAuthenticationKey, failedAttempts);
        outState.putInt(followUpMessageKey, followUpMessage);
        super.onSaveInstanceState(outState);
    }

	@Override
	public final String getTrackingViewName(){
		return "password_verification_activity";
	}

	@Override
	public void onStop(){
        Intent intent = getIntent();
		if(intent != null && intent.hasExtra("com.telteno.activitymonitor.extra.EXPLOITER_BEING_BLOCKED")){
			// Posted after onPause has already emptied the queue, so this cancel broadcast runs
			// 250 ms later unless onDestroy removes it first. It applies only when the exploiter
			// extra is true, the activity is not finishing and the accessibility service is
			// enabled.
			if(!isFinishing() && intent.getBooleanExtra("com.telteno.activitymonitor.extra.EXPLOITER_BEING_BLOCKED", false) && FsAccessibility.isServiceEnabled(this)){
				handler.sendEmptyMessageDelayed(REMOVE_CANCEL_BY_SYSTEM_UI_MESSAGE,250);
			}
		}
		super.onStop();
	}

    @Override
    public void onDestroy() {
		handler.removeMessages(REMOVE_CANCEL_BY_SYSTEM_UI_MESSAGE);
    	super.onDestroy();
    }

    /**
     * Copies the blocked-app and exploiter extras from the launching intent only when they are
     * present there. The package name is attached only along with the blocked-app extra and may be
     * null. Every call finishes the activity.
     */
    private void sendResultBroadcast(String action, String applicationName){
        final Intent inIntent = new Intent(action);
        final Intent currentIntent = getIntent();

        if (currentIntent.hasExtra("com.telteno.activitymonitor.extra.APPLICATION_BEING_BLOCKED")) {
            inIntent.putExtra("com.telteno.activitymonitor.extra.APPLICATION_BEING_BLOCKED", currentIntent.getBooleanExtra("com.telteno.activitymonitor.extra.APPLICATION_BEING_BLOCKED", false));
            inIntent.putExtra("com.telteno.activitymonitor.extra.APPLICATION_BEING_BLOCKED_PACKAGE_NAME", applicationName);
        }

        if (currentIntent.hasExtra("com.telteno.activitymonitor.extra.EXPLOITER_BEING_BLOCKED")) {
            inIntent.putExtra("com.telteno.activitymonitor.extra.EXPLOITER_BEING_BLOCKED", currentIntent.getBooleanExtra("com.telteno.activitymonitor.extra.EXPLOITER_BEING_BLOCKED", false));
        }

        sendBroadcast(inIntent);
        finish();
    }

	@Override
	public boolean handleMessage(Message message) {
		boolean processed = true;

		switch (message.what) {
            case REMOVE_CANCEL_BY_SYSTEM_UI_MESSAGE:
                sendResultBroadcast(FS_BROADCAST_PASSWORD_VERIFICATION_CANCEL_BY_SYSTEM_UI, null);
                break;

            case REMOVE_PASSWORD_VERIFICATION_MESSAGE:{
                // The intent points back to this activity with the marker action, so returning
                // from settings lands in onPostResume's failure branch.
                Intent intent = new Intent(getApplicationContext(), PasswordVerificationActivity.class);
                intent.setAction(ACTION_ACCESSIBILITY_SETTINGS_MESSAGE);
                FsAccessibility.openAccessibilitySettings(this,intent);
                break;
            }

            case PASSWORD_VERIFICATION_FAIL_MESSAGE:{
                // With the accessibility service enabled, a failure also turns application control
                // off and starts ProtectionService before the fail broadcast goes out.
                if(FsAccessibility.isServiceEnabled(getApplicationContext())){
                    AppControlDatabase appPolicy = ProtectionManager.getInstance().getSyncManager();
                    appPolicy.setEnabled(false);
                    ProtectionService.start(getApplicationContext());
                }
                sendResultBroadcast(FS_BROADCAST_PASSWORD_VERIFICATION_FAIL, null);
                break;
            }

            case SHOW_VERIFICATION_DIALOG:{
                // When both ApplicationSettings keys checked here are true, the settings-locked
                // dialog replaces code entry and the follow-up action is not stored.
                if(ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)  && ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD)){
                    Message inMessage = handler.obtainMessage(HIDE_PCEL);
                    handler.sendMessage(inMessage);
                    return true;
                }

                // The follow-up is stored before the attempt check. For example, a third wrong
                // code raises failedAttempts to 3, and the reposted message then broadcasts a
                // failure without showing the dialog again.
                followUpMessage = message.arg1;
                if (failedAttempts >= 3) {
                    sendResultBroadcast(FS_BROADCAST_PASSWORD_VERIFICATION_FAIL, null);
                    return true;
                }
                // If the code dialog is already shown, nothing new is created and the message
                // still counts as processed.
                if (getSupportFragmentManager().findFragmentByTag(editorDialogTag) == null) {
                    EnterSecurityCodeDialog fragment = new EnterSecurityCodeDialog();
                    fragment.setShowsDialog(true);
                    fragment.show2(getSupportFragmentManager(), editorDialogTag);
                    return true;
                }
                break;
            }
            case SECURITY_CODE_MISSMATCH:{
                ++failedAttempts;
                Toast.makeText(this, R.string.pcel_security_code_mismatch, Toast.LENGTH_LONG).show();

                // Asks again with the same follow-up code, so a later correct entry still runs the
                // action first requested.
                Message inMessage = handler.obtainMessage(SHOW_VERIFICATION_DIALOG, message.arg1, 0);
                handler.sendMessage(inMessage);
                break;
            }
            case BLOCKED_APPLICATION_USER_REQUEST:{
                String blockedAppName = getIntent().getStringExtra("com.telteno.activitymonitor.extra.BLOCKED_APP_NAME");
                String blockedActivityName = getIntent().getStringExtra("com.telteno.activitymonitor.extra.BLOCKED_ACTIVITY_NAME");
                AppControlDatabase appPolicy = ProtectionManager.getInstance().getSyncManager();
                // Only BlockAlways and AllowWithTimeLimits show a dialog; any other policy leaves
                // the activity open with nothing shown.
                AppControlDatabase.AccessPolicy policy = appPolicy.getPolicy(blockedAppName, blockedActivityName);

                if(policy == AppControlDatabase.AccessPolicy.BlockAlways) {
                    if (getSupportFragmentManager().findFragmentByTag(confirmAppControlTag) == null) {
                        Bundle args = new Bundle();
                        args.putString("o8e8f b,mru8o", blockedAppName);
                        ApplicationBlockedDialog appBlockedDialog = ApplicationBlockedDialog.createWithArgs(args);
                        appBlockedDialog.setShowsDialog(true);
                        appBlockedDialog.show2(getSupportFragmentManager(), confirmAppControlTag);
                    }
                }else if(policy == AppControlDatabase.AccessPolicy.AllowWithTimeLimits ){
                    if (getSupportFragmentManager().findFragmentByTag(blockedByTimeUsageTag) == null) {
                        BlockedByTimeUsageDialog fragment = new BlockedByTimeUsageDialog();
                        fragment.setShowsDialog(true);
                        fragment.show2(getSupportFragmentManager(), blockedByTimeUsageTag);
                    }
                }
                break;
            }

            case SHOW_ADD_MORE_TIME_DIALOG:{
                if (getSupportFragmentManager().findFragmentByTag(addMoreTimeTag) == null) {
                    AddMoreTimeDialog fragment = new AddMoreTimeDialog();
                    fragment.setShowsDialog(true);
                    fragment.show2(getSupportFragmentManager(), addMoreTimeTag);
                }
                break;
            }

            // Sends the parental control feature message with false and finishes without a
            // broadcast.
            case ALREADY_APPLICATION_SECURITY_ENABLED:
                ProtectionManager.getInstance().sendFeatureMessage(ProtectionFeature.PARENTAL_CONTROL.ordinal(), false);
                finish();
                break;

		    case REMOVE_PASSWORD_VERIFICATION_MESSAGE_AFTER_APP_CONTROL_DISABLED_ACTION: {
                AppControlDatabase appPolicy = ProtectionManager.getInstance().getSyncManager();
                // Reached only after a correct code from the blocked-app dialog. The app is set to
                // AllowAlways, and its name goes out with the success broadcast.
                appPolicy.setPolicy(getIntent().getStringExtra("com.telteno.activitymonitor.extra.BLOCKED_APP_NAME"), AppControlDatabase.AccessPolicy.AllowAlways);
                sendResultBroadcast(FS_BROADCAST_PASSWORD_VERIFICATION_SUCCESS, getIntent().getStringExtra("com.telteno.activitymonitor.extra.BLOCKED_APP_NAME"));
                break;
            }
            case APPLICATION_CONTROL_DONE_ACTION: {
                sendResultBroadcast(FS_BROADCAST_PASSWORD_VERIFICATION_SUCCESS, null);
                break;
            }
            case HIDE_PCEL: {
                // Unlike the other dialogs, this one is shown without first looking for an
                // existing fragment with the same tag.
                SettingsLockedDialog fragment = new SettingsLockedDialog();
                fragment.setShowsDialog(true);
                fragment.show2(getSupportFragmentManager(), settingsLockedDialogTag);
                break;
            }
            default:
			    processed = false;
		        break;
		}
		return processed;
	}

    @Override
    protected final String createDialog(String string) {
        return null;
    }

    @Override
    public final void onDialogResult(String tag, int resultCode, Bundle data) {
        if (blockedByTimeUsageTag.equals(tag)) {
            if (resultCode == AlertDialog.BUTTON_POSITIVE) {
                // Confirming the time-usage dialog asks for the code first, and a correct code
                // then opens the add-more-time dialog.
                Message message = handler.obtainMessage(SHOW_VERIFICATION_DIALOG, SHOW_ADD_MORE_TIME_DIALOG, 0);
                handler.sendMessage(message);
            } else {
                sendResultBroadcast(FS_BROADCAST_PASSWORD_VERIFICATION_FAIL, null);
            }
        } else if (addMoreTimeTag.equals(tag)) {
            // The add-more-time dialog ends the flow: its positive button means success and any
            // other button means failure; either way the blocked app's name is attached.
            sendResultBroadcast(resultCode == AlertDialog.BUTTON_POSITIVE ? FS_BROADCAST_PASSWORD_VERIFICATION_SUCCESS : FS_BROADCAST_PASSWORD_VERIFICATION_FAIL, getIntent().getStringExtra("com.telteno.activitymonitor.extra.BLOCKED_APP_NAME"));
        } else if (confirmAppControlTag.equals(tag)) {
                if (resultCode == AlertDialog.BUTTON_POSITIVE) {
                // Confirming the blocked-app dialog asks for the code, and a correct code then
                // runs the handler case that sets AllowAlways.
                Message message = handler.obtainMessage(SHOW_VERIFICATION_DIALOG, REMOVE_PASSWORD_VERIFICATION_MESSAGE_AFTER_APP_CONTROL_DISABLED_ACTION, 0);
                handler.sendMessage(message);
            } else {
                sendResultBroadcast(FS_BROADCAST_PASSWORD_VERIFICATION_FAIL, null);
            }
        } else if(editorDialogTag.equals(tag)){
            if (resultCode == AlertDialog.BUTTON_POSITIVE) {
                // The pending follow-up is read and cleared before dispatch. A correct code posts
                // it as a bare what code, for example 7 for the AllowAlways case. A wrong code
                // posts SECURITY_CODE_MISSMATCH with it in arg1. If data is null, nothing is
                // posted and followUpMessage keeps its value.
                if(data != null){
                    int m = followUpMessage;
                    followUpMessage = 0;
                    if(data.getBoolean("enter_security_code_dlg_is_code_correct")){
                        handler.sendEmptyMessage(m);
                    }else{
                        Message message = handler.obtainMessage(SECURITY_CODE_MISSMATCH, m, 0);
                        handler.sendMessage(message);
                    }
                }
            } else if (resultCode == AlertDialog.BUTTON_NEUTRAL) {
                followUpMessage = 0;
                // Started from the application context, so NEW_TASK is set. The activity then
                // finishes without broadcasting any result.
                Intent intent = new Intent(getApplicationContext(), ForgotSecurityCodeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
                finish();
            }else{
                followUpMessage = 0;
                sendResultBroadcast(FS_BROADCAST_PASSWORD_VERIFICATION_FAIL, null);
            }
        } else if (settingsLockedDialogTag.equals(tag)) {
            followUpMessage = 0;

            // The neutral button hands over to SafeLoginLauncher's switch-user call and finishes
            // without a broadcast; every other button reports a failure.
            if (resultCode == AlertDialog.BUTTON_NEUTRAL) {
                SafeLoginLauncher.startSafeSwitchUser(getApplicationContext());
                finish();
                return;
            }
            sendResultBroadcast(FS_BROADCAST_PASSWORD_VERIFICATION_FAIL, null);
        }else{
            sendResultBroadcast(FS_BROADCAST_PASSWORD_VERIFICATION_FAIL, null);
        }
    }
}
