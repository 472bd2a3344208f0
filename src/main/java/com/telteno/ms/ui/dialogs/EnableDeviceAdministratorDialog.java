/*
 * Asks the user to register the app as a device administrator for the anti-theft feature. The
 * positive button reports -1 and the negative button -2; each then dismisses, so
 * BaseDialog.onDismiss passes the result on.
 */
package com.telteno.ms.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telteno.ms.R;

public class EnableDeviceAdministratorDialog extends BaseDialog implements View.OnClickListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(1, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.dialog_device_admin_reg, container);

        final View remarkTxt = v.findViewById(R.id.device_admin_reg_dialog_checkbox_dont_show);
        // The don't-show-again view is set to its activated state before the dialog is displayed.
        remarkTxt.setActivated(true);

        final TextView text = v.findViewById(R.id.device_admin_reg_dialog_text);
        // The anti-theft feature name fills the placeholder in the explanation's format string.
        text.setText(getString(R.string.device_admin_reg_text_fmt, getString(R.string.anti_theft_name)));

        final View ok = v.findViewById(R.id.device_admin_reg_dialog_button_positive);
        ok.setOnClickListener(this);

        final View cancel = v.findViewById(R.id.device_admin_reg_dialog_button_negative);
        cancel.setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View view) {
        // The buttons are not kept as fields, so clicks are matched against the resource ids
        // directly.
        if (view.getId() == R.id.device_admin_reg_dialog_button_positive) {
            resultCode = -1;
            resultData = null;
            dismiss();

        } else if (view.getId() == R.id.device_admin_reg_dialog_button_negative) {
            resultCode = -2;
            resultData = null;
            dismiss();
        }
    }
}
