/*
 * Warns that the device is rooted or its system modified, based on the boolean under "uifg" in the
 * arguments: true picks the root text, while false or a missing key picks the modified-system
 * text. For a child profile the dialog has no frame and is stretched to full screen; otherwise it
 * only lacks a title. The positive button reports -1 and close reports -2, both delivered by
 * BaseDialog.onDismiss.
 */
package com.telteno.ms.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;

import app.scan.ActivationState;

public class DeviceComplianceDialog extends BaseDialog implements View.OnClickListener {
    private View positiveButton;
    private View negativeButton;

    public DeviceComplianceDialog() {
        setShowsDialog(false);
    }

    public static DeviceComplianceDialog createWithArgs(Bundle extras) {
        final boolean rootDetected = extras.containsKey("uifg");

        final DeviceComplianceDialog dialog = new DeviceComplianceDialog();
        // The bundle becomes the fragment's arguments, so onCreateView reads the same flag again
        // after recreation.
        dialog.setArguments(extras);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ApplicationSettings appSettings = ApplicationSettings.getInstance();
        if (appSettings.getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD)) {
            // Style 2 is STYLE_NO_FRAME and style 1 is STYLE_NO_TITLE.
            setStyle(2, 0);
        } else {
            setStyle(1, 0);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final ApplicationSettings appSettings = ApplicationSettings.getInstance();
        if (appSettings.getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD)) {
            final Window dialogWindow = getDialog().getWindow();
            // The window size is set here, after the window exists, and it follows the same
            // child-profile check that chose the frameless style in onCreate.
            dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.dialog_device_compliance, container);
        positiveButton = v.findViewById(R.id.device_compliance_dialog_button_positive);
        negativeButton = v.findViewById(R.id.button_close);
        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);

        ActivationState.loadState();
        final boolean activated = !"https://%1$s.safe.prd.gw.api.example/cosmos/client-api/v3/clients/me/products/safe".isEmpty();

        if (activated) {
            TextView remarkTxt = v.findViewById(R.id.device_compliance_dialog_checkbox_no_repeat);
            // When activated, the remark view shows the no-repeat checkbox text in a fixed color
            // in place of its layout text.
            remarkTxt.setText(R.string.device_compliance_dialog_checkbox_no_repeat);
            remarkTxt.setTextColor(0xFF5F6062);
        }

        if (getArguments() != null) {
            final Bundle extras = getArguments();
            // set text and title
            final boolean isRooted = extras.getBoolean("uifg", false);
            final String appName = getString(R.string.product_name_short);
            final TextView titleText = v.findViewById(R.id.device_compliance_dialog_title);
            final TextView text = v.findViewById(R.id.device_compliance_dialog_text);
            titleText.setText(getString(R.string.root_detected_dialog_title, appName));
            // The title takes the short product name, and the body takes the short company name
            // and the product name as format arguments.
            text.setText(getString(isRooted ? R.string.root_detected_dialog_text
                    : R.string.modified_system_detected_dialog_text, getString(R.string.company_name_short), appName));
        }
        return v;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == positiveButton.getId()) {
            resultCode = -1;
            resultData = null;
            dismiss();
        } else if (view.getId() == negativeButton.getId()) {
            resultCode = -2;
            resultData = null;
            dismiss();
        }
    }
}
