/*
 * Welcome screen offering create account, login and, when the build allows it, key entry. Login
 * and create account both open SafeLoginActivity for result with request code 1. Create account
 * also passes on the referrer and attribution extras this activity was started with. The key-entry
 * link leads to WelcomeScreenActivity in a fresh task. A result code of 1 for request 1 closes
 * this screen.
 */
package com.telteno.ms.ui;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.tracking.TrackableActivity;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.safelogin.SafeLoginActivity;

import java.util.Arrays;

import app.scan.FeatureFlags;

public class SafeWelcomeActivity extends TrackableActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FeatureFlags.getInstance();
        setContentView(R.layout.activity_safe_welcome);
        UiHelper.lockOrientation(this);
        findViewById(R.id.safe_create_account).setOnClickListener(this);
        findViewById(R.id.safe_login).setOnClickListener(this);
        TextView enterKey = (TextView) findViewById(R.id.enter_key);
        // The key-entry link is shown, underlined and clickable, only if the supported activation
        // types include the built-in key type. Otherwise it is hidden.
        if (Arrays.asList(
                getResources().getStringArray(R.array.supported_activation_types)
                ).contains("ACTIVATION_TYPE_BUILT_IN_KEY")) {
            enterKey.setOnClickListener(this);
            enterKey.setPaintFlags(enterKey.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        } else {
            enterKey.setVisibility(View.GONE);
        }

        findViewById(R.id.welcome_safe);
        findViewById(R.id.safe_logo_group);
        UiHelper.isNEW_UI();
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        Intent intent = new Intent();

        // Both buttons open the same activity; the boolean extra tells it which flow to start.
        if (id == R.id.safe_login || id == R.id.safe_create_account) {
            intent.setClass(getApplicationContext(), SafeLoginActivity.class);
            intent.putExtra("safe.create.account", id == R.id.safe_create_account);
            intent.putExtra("safe.start.main.on.back", false);
            if (id == R.id.safe_create_account) {
                intent.putExtra("safe.referrer", getIntent().getStringExtra("safe.referrer"));
                intent.putExtra("safe.attribution.id", getIntent().getStringExtra("safe.attribution.id"));
            }
            // Request code 1 is the one onActivityResult checks for.
            startActivityForResult(intent, 1);
            // Tracking event 34 records which button was pressed.
            TrackingHelper.getInstance()
                    .trackEvent(34,
                            id == R.id.safe_create_account ? "create_account" : "login");
        } else {
            // The only other view with this listener is the key-entry link. It is tracked as
            // "skip", and its flags clear the task before WelcomeScreenActivity starts.
            intent.setClass(getApplicationContext(), WelcomeScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            TrackingHelper.getInstance()
                    .trackEvent(34, "skip");
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result leaves the welcome screen open so the user can choose again.
        if (requestCode == 1 && resultCode == 1) {
            finish();
        }
    }

    @Override
    public final String getTrackingViewName() {
        return "safe_welcome_activity";
    }
}
