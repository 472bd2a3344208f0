/*
 * Shows a title-less dialog with an activated location icon and a message built from the product
 * name. Tapping proceed sets Activity.RESULT_OK with no data and then dismisses the dialog.
 */
package com.telteno.ms.ui.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telteno.ms.R;

/**
 * Dialog asking the user to enable location services.
 */

public class EnableLocationServicesDialog extends BaseDialog implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dlg_enable_location_services, container);
        final View icoLocation = view.findViewById(R.id.ico_location);
        // setActivated(true) puts the icon view in its activated state, so the layout uses its
        // activated-state drawable if it defines one.
        icoLocation.setActivated(true);
        final String appName = getString(R.string.product_name);
        final TextView lblPleaseLocateDevice = (TextView) view.findViewById(R.id.lbl_please_locate_device);
        // The product name fills the placeholder in the message string.
        lblPleaseLocateDevice.setText(getString(R.string.needs_to_know_device_location_X, appName));
        view.findViewById(R.id.btn_proceed).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Only the proceed button has a listener, so the only dismissal from here is through
        // proceed.
        if (v.getId() == R.id.btn_proceed) {
            resultCode = Activity.RESULT_OK;
            resultData = null;
            dismiss();
        }
    }
}
