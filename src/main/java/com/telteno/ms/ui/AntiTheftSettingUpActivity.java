/*
 * Drives a linear wizard over a per-type list of steps, where each step is an enum constant that
 * checks its own completion against system or app state and knows how to open the screen that
 * completes it. next() always picks the first incomplete step of the list, so the order of the
 * arrays is the order the user sees and completed steps are never revisited. Progress after
 * leaving for another screen comes from onResume re-checking the current step, not from activity
 * results. The current step survives recreation through the saved instance state.
 */
package com.telteno.ms.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.accessibility.FsAccessibility;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FSMSPasswordUtility;
import com.telteno.ms.tracking.TrackableActivity;

import app.scan.AntiTheftManager;
import app.scan.DeviceAdminHelper;
import app.scan.LockStateManager;

/**
 * Setup wizard that walks through what a protection needs and finishes with RESULT_OK once all of
 * it is in place (RESULT_CANCELED if the user gives up). Extra wizard.extra_type: 1 parental
 * control (security code, device admin, trusted e-mail, accessibility), 2 the Finder lock (device
 * admin, screen lock), 3 a child device (device admin, accessibility). Each step shows its text
 * with Next, which opens the screen where the user completes it; on return the wizard moves on.
 */
public class AntiTheftSettingUpActivity extends TrackableActivity implements View.OnClickListener {
    /**
     * Request codes for the screens that are opened for a result; the wizard itself moves on
     * through the isDone checks in onResume.
     */
    private static final int REQUEST_SECURITY_CODE = 1;
    private static final int REQUEST_DEVICE_ADMIN = 2;
    private static final String KEY_STATE = "wizard.state";

    /** The steps; each knows when it is complete and how to start it. */
    enum State {
        SECURITY_CODE(R.string.wizard_security_code) {
            @Override
            boolean isDone(AntiTheftSettingUpActivity activity) {
                // Complete once a master password exists.
                return FSMSPasswordUtility.hasMasterPassword();
            }

            @Override
            void apply(AntiTheftSettingUpActivity activity) {
                activity.startActivityForResult(new Intent(activity, SecurityCodeChangeActivity.class),
                        REQUEST_SECURITY_CODE);
            }
        },
        DEVICE_ADMIN(R.string.wizard_device_admin) {
            @Override
            boolean isDone(AntiTheftSettingUpActivity activity) {
                return DeviceAdminHelper.getInstance().isAdminEnabled();
            }

            @Override
            void apply(AntiTheftSettingUpActivity activity) {
                // Feature type 2 gives the Finder wording of the system prompt.
                DeviceAdminHelper.getInstance().requestAdminPermission(activity, REQUEST_DEVICE_ADMIN, false,
                        activity.type == 2 ? 2 : 0);
            }
        },
        SCREEN_LOCK(R.string.wizard_screen_lock) {
            @Override
            boolean isDone(AntiTheftSettingUpActivity activity) {
                return AntiTheftManager.getInstance().getLockState().isDeviceSecure();
            }

            @Override
            void apply(AntiTheftSettingUpActivity activity) {
                LockStateManager.startSetPasswordActivity(activity);
            }
        },
        TRUSTED_EMAIL(R.string.wizard_trusted_email) {
            @Override
            boolean isDone(AntiTheftSettingUpActivity activity) {
                // Reads the stored address, not the field, so typing alone never completes this
                // step.
                return activity.isTrustedEmail(
                        ApplicationSettings.getInstance().getString(ApplicationSettings.Key.EMAIL_ADDRESS));
            }

            @Override
            void apply(AntiTheftSettingUpActivity activity) {
                // Unlike the other steps, this one is completed on this screen: the typed address
                // is checked and stored, and a bad one only shows the error.
                String email = activity.emailField.getText().toString().trim();
                if (activity.isTrustedEmail(email)) {
                    ApplicationSettings.getInstance().setString(ApplicationSettings.Key.EMAIL_ADDRESS, email);
                    activity.next();
                } else {
                    activity.emailError.setVisibility(View.VISIBLE);
                }
            }
        },
        ACCESSIBILITY(R.string.wizard_accessibility) {
            @Override
            boolean isDone(AntiTheftSettingUpActivity activity) {
                return FsAccessibility.isServiceEnabled(activity);
            }

            @Override
            void apply(AntiTheftSettingUpActivity activity) {
                // The accessibility service brings this same wizard back once it is switched on.
                Intent back = new Intent(activity, AntiTheftSettingUpActivity.class);
                // SINGLE_TOP lets the intent reach the existing wizard when it is already on top,
                // instead of stacking a second one.
                back.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                FsAccessibility.openAccessibilitySettings(activity, back);
            }
        };

        /**
         * String resource that showStep displays for this step.
         */
        final int textId;

        State(int textId) {
            this.textId = textId;
        }

        abstract boolean isDone(AntiTheftSettingUpActivity activity);

        abstract void apply(AntiTheftSettingUpActivity activity);
    }

    /**
     * Array order is the order in which steps are offered, since next() takes the first incomplete
     * one.
     */
    private static final State[] PARENTAL_CONTROL_STEPS =
            {State.SECURITY_CODE, State.DEVICE_ADMIN, State.TRUSTED_EMAIL, State.ACCESSIBILITY};
    private static final State[] FINDER_LOCK_STEPS = {State.DEVICE_ADMIN, State.SCREEN_LOCK};
    private static final State[] CHILD_DEVICE_STEPS = {State.DEVICE_ADMIN, State.ACCESSIBILITY};

    /** The current step; null until the first one is chosen. */
    State state;
    /**
     * Feature type from the extra; the DEVICE_ADMIN step reads it too.
     */
    int type;
    private State[] steps;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView stepText;
    private EditText emailField;
    private TextView emailError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.anti_theft_setting_up_activity);
        stepText = (TextView) findViewById(R.id.wizard_step_text);
        emailField = (EditText) findViewById(R.id.wizard_email);
        emailError = (TextView) findViewById(R.id.wizard_email_error);
        findViewById(R.id.wizard_next).setOnClickListener(this);
        findViewById(R.id.wizard_cancel).setOnClickListener(this);

        // A missing extra means 1, and any value other than 2 or 3 falls back to the parental
        // control steps.
        type = getIntent().getIntExtra("wizard.extra_type", 1);
        steps = type == 2 ? FINDER_LOCK_STEPS : type == 3 ? CHILD_DEVICE_STEPS : PARENTAL_CONTROL_STEPS;
        // On recreation the saved step is only shown, not applied again, so its screen is not
        // opened a second time.
        if (savedInstanceState != null && savedInstanceState.getString(KEY_STATE) != null) {
            // The screen of the step is still open above; onResume goes on when it returns.
            state = State.valueOf(savedInstanceState.getString(KEY_STATE));
            showStep();
        } else {
            // A fresh start may finish at once with RESULT_OK if every step is already complete.
            next();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from the screen of the current step: move on if the user completed it there.
        if (state != null && state != State.TRUSTED_EMAIL && state.isDone(this)) {
            next();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (state != null) {
            // Saved by name so that State.valueOf can restore it in onCreate.
            outState.putString(KEY_STATE, state.name());
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.wizard_next) {
            // For the e-mail step Next always runs apply, so the field is checked even when a
            // valid address is already stored; other completed steps simply advance.
            if (state.isDone(this) && state != State.TRUSTED_EMAIL) {
                next();
            } else {
                state.apply(this);
            }
        } else {
            // Any other click is the cancel button.
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /** Goes to the first step that is not complete yet, or finishes with RESULT_OK. */
    void next() {
        // Example: type 2 with device admin already active and no screen lock makes SCREEN_LOCK
        // current and opens the system screen to set one.
        for (State step : steps) {
            if (!step.isDone(this)) {
                state = step;
                showStep();
                if (step == State.SECURITY_CODE) {
                    // Started from the message queue, after the current lifecycle call returns.
                    handler.post(new AntiTheftSettingUpStateRunnable(this));
                } else if (step != State.TRUSTED_EMAIL) {
                    // Other steps open their screen immediately; the e-mail step waits for the
                    // user to press Next.
                    step.apply(this);
                }
                return;
            }
        }
        // Reached only when every step of the list reports done.
        setResult(RESULT_OK);
        finish();
    }

    private void showStep() {
        stepText.setText(state.textId);
        // The e-mail field and its error are hidden on every step but the trusted e-mail one.
        int emailVisibility = state == State.TRUSTED_EMAIL ? View.VISIBLE : View.GONE;
        emailField.setVisibility(emailVisibility);
        emailError.setVisibility(View.GONE);
        // Prefilled only when empty, so text the user already typed is kept when the step is shown
        // again; a null stored address becomes an empty field.
        if (state == State.TRUSTED_EMAIL && emailField.length() == 0) {
            String stored = ApplicationSettings.getInstance().getString(ApplicationSettings.Key.EMAIL_ADDRESS);
            emailField.setText(stored != null ? stored : "");
        }
    }

    // As ParentalControlFragment checks it: a valid address that is not an account of this device.
    boolean isTrustedEmail(String email) {
        // TextUtils.isEmpty also covers null, so an unset stored address counts as not trusted.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches()
                && !TrustedNumberFragment.accountExists(this, email);
    }

    @Override
    public final String getTrackingViewName() {
        return "anti_theft_setting_up_activity";
    }
}
