package com.telteno.ms.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.ui.tutorial.TutorialActivity;

/**
 * First-run welcome for a device without a Safe account. Start activates the app with the
 * activation code already held (from a Safe sign-in or a code page), or otherwise asks the licence
 * server to update the current licence, through UpdateHelperActivity. When the server accepts,
 * the main screen opens; when it does not, the screen stays with a notice.
 */
public class WelcomeScreenActivity extends FragmentActivity implements View.OnClickListener {
    private static final int REQUEST_ACTIVATION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_screen_activity);
        findViewById(R.id.welcome_start_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Intent activation = new Intent(this, UpdateHelperActivity.class);
        activation.putExtra("updatehelper.subscription_key",
                ApplicationSettings.getInstance().getString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE));
        activation.putExtra("updatehelper.subscription_force_fullscreen", false);
        startActivityForResult(activation, REQUEST_ACTIVATION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_ACTIVATION) {
            return;
        }
        if (resultCode == RESULT_OK || resultCode == 1) {
            TutorialActivity.startMainActivity(this);
            finish();
        } else if (resultCode != RESULT_CANCELED) {
            Toast.makeText(this, R.string.welcome_activation_failed, Toast.LENGTH_LONG).show();
        }
    }
}
