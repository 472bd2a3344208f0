/*
 * Waits for an activation code to be stored in the application settings and then replaces itself
 * with the welcome screen in a fresh task. The activity listens to the settings only while it is
 * resumed, and on resume it also checks the current value. All navigation runs on the main thread.
 */
package com.telteno.ms.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.tracking.TrackableActivity;

import app.scan.MessageCallback;

/**
 * Waits, on a device without an account, for an activation code to arrive by SMS (whatever
 * receives the SMS stores it as SAFE_ACTIVATION_CODE), then goes on to the welcome screen, which
 * activates with it. Skip, or extra extra_loginless_sms_skip_waiting, goes there without waiting.
 */
public class LoginlessSmsWaitingActivity extends TrackableActivity implements MessageCallback, View.OnClickListener {
    /**
     * Listener calls can come from other threads, so the move to the welcome screen is always
     * posted here.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish is called during onCreate, so the waiting layout is never inflated and the
        // activity does not reach onResume.
        if (getIntent().getBooleanExtra("extra_loginless_sms_skip_waiting", false)) {
            openWelcome();
            return;
        }
        setContentView(R.layout.loginless_sms_waiting_activity);
        findViewById(R.id.loginless_sms_skip).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is active only while the activity is in the foreground and is removed again
        // in onPause.
        ApplicationSettings.getInstance().addListener(this);
        // The code may have arrived while the screen was in the background.
        onSettingChanged(ApplicationSettings.Key.SAFE_ACTIVATION_CODE);
    }

    @Override
    public void onPause() {
        ApplicationSettings.getInstance().removeListener(this);
        super.onPause();
    }

    // Called on the thread that wrote the setting.
    @Override
    public void onSettingChanged(Object key) {
        // The key is compared by identity, and the stored code must be non-empty, so an empty or
        // cleared code keeps the activity waiting.
        if (key == ApplicationSettings.Key.SAFE_ACTIVATION_CODE && !TextUtils.isEmpty(
                ApplicationSettings.getInstance().getString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE))) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The resume check and a listener call can both post; after the first one runs
                    // finish, the second is skipped.
                    if (!isFinishing()) {
                        openWelcome();
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        openWelcome();
    }

    private void openWelcome() {
        Intent welcome = new Intent(this, WelcomeScreenActivity.class);
        // The new task replaces this one, so Back from the welcome screen does not return here.
        welcome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(welcome);
        finish();
    }

    @Override
    public final String getTrackingViewName() {
        return "loginless_sms_waiting_activity";
    }
}
