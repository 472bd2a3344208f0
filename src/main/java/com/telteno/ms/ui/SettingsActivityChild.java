/*
 * Settings screen for a child profile, showing a title and one underlined link. Tapping the link
 * starts switching to another user and closes this screen.
 */
package com.telteno.ms.ui;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.telteno.ms.R;

import app.scan.SafeLoginLauncher;

/**
 * Settings activity displayed for child user profile.
 */
public class SettingsActivityChild extends BaseFullScreenActivity


    implements View.OnClickListener {

    private TextView linkView;

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity_child);

        // The title view and format string are looked up by numeric resource ids, and "Security"
        // is passed into that string.
        final TextView titleView = (TextView) findViewById(2131231557);
        final String titleText = getString(2131755137, "Security");
        titleView.setText(titleText);

        linkView = (TextView) findViewById(R.id.switch_user_account);
        linkView.setOnClickListener(this);
        final SpannableString string = new SpannableString(getString(R.string.child_letme_enjoy_the_ride_link));
        // Underlines the whole link text so it reads as a link.
        string.setSpan(new UnderlineSpan(), 0, string.length(), 0);
        linkView.setText(string);
    }

    // createDialog
    @Override
    protected final String createDialog(final String id) {

        return null;
    }

    // onClick
    @Override
    public void onClick(final View view) {

        // Compares the clicked view's id with the link's.
        if (view.getId() == linkView.getId()) {
            SafeLoginLauncher.startSafeSwitchUser(getApplicationContext());
            finish();
        }
    }

    @Override
    public final String getTrackingViewName() {
        return "settings_activity_child";
    }
}
