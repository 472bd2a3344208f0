/*
 * Runs a parental-control activation dialog as a small state machine held in the state field. A
 * new instance starts at STATE_NOT_STARTED and moves at once to the child or adult "almost ready"
 * state, depending on the stored profile type. A recreated instance restores its state from the
 * saved bundle without advancing. Every call to advanceState first pushes the parental-control
 * feature on or off to match the new state, then redraws. The child path reaches
 * STATE_FINISH_CHILD in one of three ways: an activate tap when the accessibility service and
 * device admin are already on, an OK result from the setup activity, or a new intent carrying the
 * enabled flag.
 */
package com.telteno.ms.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.accessibility.FsAccessibility;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.tracking.TrackableActivity;
import com.telteno.ms.tracking.TrackingHelper;

import app.scan.DeviceAdminHelper;
import app.scan.ProtectionFeature;
import app.scan.ProtectionManager;

public class DigitalParentingActivationActivity
    extends TrackableActivity implements View.OnClickListener {
    private final String TAG = "DigitalParentingActivationActivity";

    /**
     * In advanceState, STATE_ALMOST_READY_ADULT and STATE_FINISH_CHILD are terminal: advancing
     * from either leaves the state unchanged.
     */
    enum State {
        STATE_NOT_STARTED,
        STATE_ALMOST_READY_ADULT,
        STATE_ALMOST_READY_CHILD,
        STATE_FINISH_CHILD,
    }

    private final String STATE_KEY = "digitalparentingactivationactivity.last_state";

    private Button         closeButton;
    private Button         activateButton;
    private State          state;

    @Override public final String getTrackingViewName() { return "digital_parenting_activation_activity"; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiHelper.lockOrientation(this);
        setContentView(R.layout.parental_controls_dialog);

        closeButton = (Button) findViewById(R.id.btn_close);
        closeButton.setOnClickListener(this);

        activateButton = (Button) findViewById(R.id.btn_parental_control_activate);
        activateButton.setOnClickListener(this);

        // Restoring skips advanceState, so a rotation does not send the feature message again or
        // re-read the profile type.
        if (null != savedInstanceState) {
            state = (State) savedInstanceState.getSerializable(STATE_KEY);
        } else {
            state = State.STATE_NOT_STARTED;
            // The start state is left at once, so updateView, which has no case for
            // STATE_NOT_STARTED, never has to draw it.
            advanceState();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The view is redrawn on every resume, including after returning from the setup activity.
        // advanceState also redraws on its own.
        updateView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_KEY, state);
    }

    @Override
    public void onNewIntent(final Intent intent) {
        // A missing extra reads as false, so only an intent that explicitly carries true moves the
        // state on.
        final boolean changed =
            intent.getBooleanExtra("intent_parental_settings_enabled", false);
        if (changed) {
            advanceState();
        }
    }

    private void updateView() {
        // Each case only changes the views it names and never resets what an earlier state set.
        // STATE_FINISH_CHILD therefore hides the activate button that STATE_ALMOST_READY_CHILD
        // made visible.
        switch (state) {
            case STATE_ALMOST_READY_ADULT: {
                updateDeviceName();
                closeButton.setVisibility(View.VISIBLE);
                break;
            }
            case STATE_ALMOST_READY_CHILD: {
                updateDeviceName();
                ((LinearLayout) findViewById(R.id.title_type)).setVisibility(View.VISIBLE);
                activateButton.setVisibility(View.VISIBLE);
                break;
            }
            case STATE_FINISH_CHILD: {
                findViewById(R.id.dialog_buttons_management).setVisibility(View.GONE);
                findViewById(R.id.dialog_buttons_parental_control).setVisibility(View.VISIBLE);
                final ImageView img = (ImageView) findViewById(R.id.img_icon);
                img.setImageDrawable(UiHelper.createLayerDrawable(getResources(),
                    R.drawable.digital_parenting,
                    R.drawable.safe_button));
                activateButton.setVisibility(View.GONE);
                closeButton.setVisibility(View.VISIBLE);

                final TextView txtProfileName = (TextView) findViewById(R.id.txt_profile_name);
                final String safeProfileName =
                        ApplicationSettings.getInstance().getString(ApplicationSettings.Key.SAFE_PROFILE_NAME);
                // A null stored profile name selects the default caption. Any non-null value, even
                // an empty one, is formatted into the profile caption.
                txtProfileName.setText(
                        (null == safeProfileName) ? getString(R.string.parental_controls_dlg_profile_caption_default)
                                : getString(R.string.parental_controls_dlg_profile_caption_profile, safeProfileName));

                final TextView txtDescr = (TextView) findViewById(R.id.txt_dialog_title);
                txtDescr.setText(getString(R.string.parental_controls_dlg_parental_controls_enabled_format, "My Multi-Device Security"));
            }
        }
    }

    private void updateDeviceName() {
        final TextView txtDeviceName = (TextView) findViewById(R.id.device_name);
        txtDeviceName.setText(ApplicationSettings.getInstance().getString(ApplicationSettings.Key.SAFE_DEVICE_NAME));
        txtDeviceName.setCompoundDrawablesWithIntrinsicBounds(
                UiHelper.createLayerDrawable(getResources(), R.drawable.card_blank, R.drawable.phone_black),
                null, null, null);
    }

    /**
     * Maps the state to a feature message. The adult state sends "off", the finished child state
     * sends "on" (subject to the checks in setParentalControl), and the other states send nothing.
     */
    private void syncParentalControl() {
        switch (state) {
            case STATE_ALMOST_READY_ADULT: {
                setParentalControl(false);
                break;
            }
            case STATE_FINISH_CHILD: {
                setParentalControl(true);
                break;
            }
            default: {
            }
        };
    }

    /**
     * Transitions are NOT_STARTED to child or adult "almost ready", and ALMOST_READY_CHILD to
     * FINISH_CHILD. Sync and redraw run even when no transition happens, such as a repeated new
     * intent in STATE_FINISH_CHILD.
     */
    private void advanceState() {
        switch (state) {
            case STATE_NOT_STARTED: {
                // The profile type is read only here. A change to that setting after the first
                // advance does not move the activity to the other branch.
                if (ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD)) {
                    state = State.STATE_ALMOST_READY_CHILD;
                } else {
                    state = State.STATE_ALMOST_READY_ADULT;
                }
                break;
            }
            case STATE_ALMOST_READY_CHILD: {
                state = State.STATE_FINISH_CHILD;
                break;
            }
            default: {
            }
        };
        syncParentalControl();
        updateView();
    }



    @Override
    public void onClick(View view) {
        // Views are told apart by reference to the two buttons found in onCreate. Clicks from any
        // other view are ignored.
        if (view == closeButton) {
            finishWithTracking();
        } else if (view == activateButton) {
            FsAccessibility.isSupported();
            // If either the accessibility service or device admin is off, the setup wizard opens
            // with type 3 and the state stays put until its result arrives. If both are on, the
            // state advances directly.
            if (!FsAccessibility.isServiceEnabled(this) ||
                !DeviceAdminHelper.getInstance().isAdminEnabled()) {
                final Intent intentSettingUp =
                    new Intent(DigitalParentingActivationActivity.this, AntiTheftSettingUpActivity.class);
                intentSettingUp.putExtra(
                    "wizard.extra_type",
                    3);
                DigitalParentingActivationActivity.this.startActivityForResult(
                    intentSettingUp,
                    CHILD_SYSTEM_ENABLED_REQUEST_CODE);
            } else {
                advanceState();
            }
        }
    }

    /**
     * The same code is used for startActivityForResult in onClick and matched in onActivityResult.
     */
    private static final int CHILD_SYSTEM_ENABLED_REQUEST_CODE = 190;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case CHILD_SYSTEM_ENABLED_REQUEST_CODE: {
                // A cancelled or other non-OK result leaves the state at STATE_ALMOST_READY_CHILD,
                // so the activate button can be tapped again.
                if (RESULT_OK == resultCode) {
                    advanceState();
                }
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back does nothing while in STATE_ALMOST_READY_CHILD. super.onBackPressed is never
        // called, so in every other state the activity closes through finishWithTracking, which
        // records the tracking event.
        if (state != State.STATE_ALMOST_READY_CHILD) {
            finishWithTracking();
        }
    }

    /**
     * Enabling re-checks that both the accessibility service and device admin are on and sends
     * nothing otherwise. Disabling is sent unconditionally.
     */
    private void setParentalControl(final boolean enabled) {
        if (enabled) {
            FsAccessibility.isSupported();
            if (FsAccessibility.isServiceEnabled(this) &&
                    DeviceAdminHelper.getInstance().isAdminEnabled()) {
                ProtectionManager.getInstance()
                        .sendFeatureMessage(ProtectionFeature.PARENTAL_CONTROL.ordinal(), true);
            }
        } else {
            ProtectionManager.getInstance().sendFeatureMessage(ProtectionFeature.PARENTAL_CONTROL.ordinal(), false);
        }
    }

    private void finishWithTracking() {
        // The tracking event is chosen from the profile type at the moment of closing, not from
        // the current state.
        if (ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD)) {
            TrackingHelper.getInstance().trackEvent(47);
        } else {
            TrackingHelper.getInstance().trackEvent(53);
        }
        finish();
    }
}
