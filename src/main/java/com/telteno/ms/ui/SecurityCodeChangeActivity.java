/*
 * Handles the OK and Cancel buttons of the code change screen: OK passes both typed fields to
 * SettingsXmlReader.validatePassword and either shows the returned message or finishes with
 * RESULT_OK, and any other click finishes with RESULT_CANCELED.
 */
package com.telteno.ms.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.tracking.TrackableActivity;

import app.scan.SettingsXmlReader;

/**
 * Sets a new security code (the master password), typed twice. The code is checked and stored by
 * SettingsXmlReader.validatePassword; the screen then finishes with RESULT_OK. Callers check the
 * old code before they open it.
 */
public class SecurityCodeChangeActivity extends TrackableActivity implements View.OnClickListener {
    private EditText newCode;
    private EditText confirmCode;
    private TextView errorText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.security_code_change_activity);
        newCode = (EditText) findViewById(R.id.security_code_new);
        confirmCode = (EditText) findViewById(R.id.security_code_confirm);
        errorText = (TextView) findViewById(R.id.security_code_error);
        findViewById(R.id.security_code_ok).setOnClickListener(this);
        findViewById(R.id.security_code_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only the OK button validates; the cancel button and any other view that reaches this
        // listener end in the cancel branch.
        if (view.getId() == R.id.security_code_ok) {
            // 0 means the code was accepted and stored, anything else is the message to show.
            int message = SettingsXmlReader.validatePassword(newCode.getText().toString(),
                    confirmCode.getText().toString());
            if (message != 0) {
                // The nonzero value is passed to setText(int) as a string resource id.
                errorText.setText(message);
                errorText.setVisibility(View.VISIBLE);
                // Returning keeps the screen open, so the user can correct both fields.
                return;
            }
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @Override
    public final String getTrackingViewName() {
        return "security_code_change_activity";
    }
}
