package com.telteno.ms.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.scan.ProtectionFeature;

import com.telteno.ms.R;
import com.telteno.ms.tracking.TrackableActivity;

/**
 * Banking protection page, opened from the home grid when the licence grants it. Shows whether it
 * is on; it follows browsing protection, so the button opens the safe-browser page where that is
 * switched.
 */
public class BankingProtectionActivity extends TrackableActivity implements View.OnClickListener {
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.banking_protection_activity);
        statusText = (TextView) findViewById(R.id.banking_protection_status);
        findViewById(R.id.banking_protection_settings).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        statusText.setText(ProtectionFeature.BANKING_PROTECTION.isActive(this)
                ? R.string.banking_protection_on : R.string.banking_protection_off);
    }

    @Override
    public void onClick(View view) {
        Intent safeBrowser = new Intent(this, MainActivity.class);
        safeBrowser.putExtra("intent_show_sb", true);
        startActivity(safeBrowser);
    }

    @Override
    public final String getTrackingViewName() {
        return "banking_protection_activity";
    }
}
