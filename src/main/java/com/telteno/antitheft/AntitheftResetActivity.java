/*
 * Removes anti-theft protection once it comes to the foreground. In onResume it uses device admin
 * rights to clear the screen-lock password, but only if the finder feature is active. It then
 * turns remote anti-theft commands back on, clears the master password and may send a parental
 * control feature message. After the window is attached, a chain of handler messages shows the
 * window over the lockscreen, disables and then re-enables the keyguard, and finishes the
 * activity. The handler and the keyguard lock are the only state shared between these steps.
 */
package com.telteno.antitheft;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FSMSPasswordUtility;

import app.scan.AntiTheftManager;
import app.scan.AntiTheftSettings;
import app.scan.DeviceAdminHelper;
import app.scan.ProtectionFeature;
import app.scan.ProtectionManager;

/**
 * Activity that clears the device password and the anti-theft state, then dismisses the keyguard and finishes.
 */
public class AntitheftResetActivity extends Activity implements Handler.Callback {
    /**
     * These codes drive the handler chain. IDLE sets the window flags, DISABLE_LOCKSCREEN toggles
     * the keyguard over two passes, and ACTIVE finishes the activity.
     */
    private static final int STATE_IDLE = 5000;
    private static final int STATE_ACTIVE = 5001;
    private static final int STATE_DISABLE_LOCKSCREEN = 5002;

    /** The keyguard lock. */
    private KeyguardManager.KeyguardLock keyguardLock;

    /**
     * Handler that runs the keyguard steps.
     */
    private Handler handler;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler runs on the main looper and calls back into handleMessage, so each step of
        // the chain runs on the main thread, one message at a time.
        handler = new Handler(this);

        keyguardLock = null;
        try {
            final KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

            // Any failure leaves keyguardLock null. handleMessage treats null as a reason to skip
            // the keyguard steps and finish at once.
            keyguardLock = keyguardManager.newKeyguardLock(getPackageName());
        } catch (final Exception e) {
            // The keyguard lock stays unavailable.
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        DeviceAdminHelper helper;

        // The device admin calls run only while the finder feature is active. A SecurityException,
        // such as when admin rights are missing, is swallowed and the rest of onResume still runs.
        if (ProtectionFeature.FINDER.isActive(getApplicationContext())) {
            try {
                helper = DeviceAdminHelper.getInstance();
                // On API level 21 exactly, the null admin argument returns the strictest minimum
                // length across all admins. If any admin still requires a length above 0, the
                // password is left as it is.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                    if (helper.devicePolicyManager.getPasswordMinimumLength(null) > 0) {
                        // a minimum password length is enforced, leave the password as it is
                    } else {
                        // Every complexity rule is set to zero and quality to unspecified before
                        // any reset, because resetPassword fails for a password the active policy
                        // would reject.
                        helper.devicePolicyManager.setPasswordMinimumLength(helper.adminComponent, 0);
                        helper.devicePolicyManager.setPasswordMinimumLetters(helper.adminComponent, 0);
                        helper.devicePolicyManager.setPasswordMinimumLowerCase(helper.adminComponent, 0);
                        helper.devicePolicyManager.setPasswordMinimumNonLetter(helper.adminComponent, 0);
                        helper.devicePolicyManager.setPasswordMinimumNumeric(helper.adminComponent, 0);
                        helper.devicePolicyManager.setPasswordMinimumSymbols(helper.adminComponent, 0);
                        helper.devicePolicyManager.setPasswordMinimumUpperCase(helper.adminComponent, 0);
                        helper.devicePolicyManager.setPasswordQuality(helper.adminComponent,
                                DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
                        // The password is first set to a non-empty value. Then, with the minimum
                        // length zeroed again, it is reset to empty, so the end state is no
                        // password. RESET_PASSWORD_REQUIRE_ENTRY stops other admins from changing
                        // it until the user has entered it.
                        helper.devicePolicyManager.resetPassword("1234567890",
                                DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
                        helper.devicePolicyManager.setPasswordMinimumLength(helper.adminComponent, 0);
                        helper.devicePolicyManager.resetPassword("",
                                DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
                    }
                } else {
                    // On every other API level only the minimum length is zeroed before the empty
                    // password is set.
                    helper.devicePolicyManager.setPasswordMinimumLength(helper.adminComponent, 0);
                    helper.devicePolicyManager.resetPassword("",
                            DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
                }
            } catch (SecurityException e) {

            }
        }

        // Make sure remote anti-theft settings are on.
        AntiTheftManager.getInstance()
                .getCommands()
                .put(AntiTheftSettings.SettingKey.ENABLE_REMOTE_ANTITHEFT, true);

        // Clear the password
        FSMSPasswordUtility.setMasterPassword(null, null);

        // The message is sent only when three things hold: parental control is built in by either
        // of its two boolean resources, it is active, and the parenting sign-in flag is unset. The
        // message carries the feature's ordinal and false.
        final ProtectionFeature parentalControl = ProtectionFeature.PARENTAL_CONTROL;
        final int resourceOne = parentalControl.enabledResId;
        final int resourceTwo = parentalControl.secondaryResId;

        final boolean parentalControlFeature = getResources().getBoolean(resourceOne)
                || getResources().getBoolean(resourceTwo);
        if (parentalControlFeature
                && ProtectionFeature.PARENTAL_CONTROL.isActive(this)
                && !ApplicationSettings.getInstance().getBoolean(
                        ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)) {
            ProtectionManager.getInstance().sendFeatureMessage(ProtectionFeature.PARENTAL_CONTROL.ordinal(), false);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts the chain. Each step posts the next, so the order is always IDLE,
        // DISABLE_LOCKSCREEN with arg1 0, DISABLE_LOCKSCREEN with arg1 1, then ACTIVE. Without a
        // keyguard lock the order is IDLE, DISABLE_LOCKSCREEN, ACTIVE.
        handler.sendEmptyMessage(STATE_IDLE);
    }


    @Override
    public boolean handleMessage(final Message msg) {
        // Returns true for the three known codes to mark the message as handled; any other code
        // returns false.
        boolean finished = false;
        switch (msg.what) {
            case STATE_IDLE:
                // Show over the lockscreen and turn the screen on.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

                // Make sure the lockscreen is killed
                handler.sendMessage(handler.obtainMessage(STATE_DISABLE_LOCKSCREEN, 0, 0));
                finished = true;
                break;
            case STATE_ACTIVE:
                // Ends the chain; no message is posted after finish.
                finish();
                finished = true;
                break;
            // arg1 holds the pass number. On pass 0 the keyguard is disabled, and on pass 1 it is
            // re-enabled, so the lock is never left disabled once the activity finishes.
            case STATE_DISABLE_LOCKSCREEN:
                if (keyguardLock == null) {
                    // we can't call "lock.disableKeyguard()", since the keyguard lock couldn't be retrieved
                    handler.sendEmptyMessage(STATE_ACTIVE);
                    finished = true;
                } else if (msg.arg1 == 0) {
                    keyguardLock.disableKeyguard();

                    // the next pass re-enables the keyguard
                    handler.sendMessage(handler.obtainMessage(STATE_DISABLE_LOCKSCREEN, 1, 0));
                    finished = true;
                } else {
                    // Enable the keyguard again before finishing.
                    keyguardLock.reenableKeyguard();
                    handler.sendEmptyMessage(STATE_ACTIVE);
                    finished = true;
                }
                break;
            default:
                // Nothing to be done here
                break;
        }
        return finished;
    }
}
