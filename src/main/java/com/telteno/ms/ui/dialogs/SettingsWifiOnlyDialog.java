/*
 * Shows a two-button confirmation dialog from the wifi-only layout, and the dialog's own onClick
 * handles both buttons. Confirm sets RESULT_OK, cancel sets BUTTON_NEGATIVE, and each then
 * dismisses.
 */
package com.telteno.ms.ui.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.telteno.ms.R;

public class SettingsWifiOnlyDialog extends BaseDialog implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// inflate the dialog layout
		View dialogView = inflater.inflate(R.layout.dialog_settings_wifionly, container);

		Button confirmButton = (Button) dialogView.findViewById(R.id.settingsWifionly_confirmButton);
		Button cancelButton = (Button) dialogView.findViewById(R.id.settingsWifionly_cancelButton);

		confirmButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		return dialogView;
	}

	@Override
	public void onClick(View view) {

		// distinguish between the different ways of dismissing and set an appropriate listener result
		if (view.getId() == R.id.settingsWifionly_confirmButton) {
			resultCode = Activity.RESULT_OK;
			resultData = null; // no additional data
			this.dismiss();
		}
		else if (view.getId() == R.id.settingsWifionly_cancelButton) {
			resultCode = DialogInterface.BUTTON_NEGATIVE;
			resultData = null; // no additional data
			this.dismiss();
		}
	}
}
