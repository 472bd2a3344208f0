/*
 * Asks the user for the security code and checks it against the master password, putting the
 * outcome in the result bundle. When remote anti-theft is enabled, an underlined "trouble logging
 * in" link is also shown, and tapping it returns a separate result code. Every click that reaches
 * onClick dismisses the dialog, whether it comes from OK, cancel or the link.
 */
package com.telteno.ms.ui.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.settings.FSMSPasswordUtility;

import app.scan.AntiTheftManager;
import app.scan.AntiTheftSettings;

public class EnterSecurityCodeDialog extends BaseDialog implements View.OnClickListener {
    private EditText securityCodeField;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dlg_auth_security_code, container);
        view.findViewById(R.id.btn_ok).setOnClickListener(this);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        securityCodeField = (EditText) view.findViewById(R.id.et_security_code);
        // The link gets its listener and becomes visible only when ENABLE_REMOTE_ANTITHEFT is set
        // in the anti-theft commands. Otherwise it keeps whatever visibility the layout gives it.
        if (AntiTheftManager.getInstance().getCommands().getBoolean(AntiTheftSettings.SettingKey.ENABLE_REMOTE_ANTITHEFT)) {
            TextView to = (TextView) view.findViewById(R.id.to_unpaid_trial);
            to.setOnClickListener(this);
            to.setVisibility(View.VISIBLE);
            SpannableString content = new SpannableString(getText(R.string.Trouble_logging_in));
            // The underline covers the whole text, from index 0 to its length, so the view reads
            // as a link.
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            to.setText(content);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_ok) {
            Bundle data = new Bundle();
            // The code is checked when OK is tapped, using the field's current text, and the
            // boolean is stored under "enter_security_code_dlg_is_code_correct". The result is
            // RESULT_OK even for a wrong code, so the caller has to read this flag.
            data.putBoolean("enter_security_code_dlg_is_code_correct", FSMSPasswordUtility.verifyMasterPassword(securityCodeField.getText().toString()));
            resultCode = Activity.RESULT_OK;
            resultData = data;
        } else if (v.getId() == R.id.to_unpaid_trial) {
            // Result code for "forgot security code"
            resultCode = -3;
            resultData = null;
        }
        // Cancel matches neither branch and dismisses without setting any result field.
        dismiss();
    }
}
