/*
 * Shows a locked-settings notice with an underlined link and a confirm button, and one onClick
 * handles both. The two views are kept in fields because onClick compares the clicked view's id
 * against theirs to pick the result. The link gives BUTTON_NEUTRAL and the confirm button gives
 * RESULT_OK.
 */
package com.telteno.ms.ui.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.telteno.ms.R;

public class SettingsLockedDialog extends BaseDialog implements View.OnClickListener {

	private TextView settingsLinkView;
	private Button confirmButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// inflate the dialog layout
		View dialogView = inflater.inflate(R.layout.dialog_settings_locked, container);

		confirmButton = (Button) dialogView.findViewById(R.id.settingsLocked_confirmButton);
		confirmButton.setOnClickListener(this);

		// The link is a plain TextView made clickable by its listener. The underline below is only
		// visual; it is not a ClickableSpan.
		settingsLinkView = (TextView) dialogView.findViewById(R.id.easySettings_AccessibilitySettingsLink);
		settingsLinkView.setOnClickListener(this);

		// underline the whole link text
		SpannableString contentUnderlined = new SpannableString(getString(R.string.easySettings_AccessibilitySettingsLink));
		contentUnderlined.setSpan(new UnderlineSpan(), 0, contentUnderlined.length(), 0);
		settingsLinkView.setText(contentUnderlined);

		return dialogView;
	}

	@Override
	public void onClick(View view) {

		// distinguish between the different ways of dismissing and set an appropriate listener result
		if (view.getId() == settingsLinkView.getId()) {
			resultCode = DialogInterface.BUTTON_NEUTRAL;
			resultData = null; // no additional data
		}
		else if (view.getId() == confirmButton.getId()) {
			resultCode = Activity.RESULT_OK;
			resultData = null; // no additional data
		}

		// Dismiss runs for any clicked view, so a view that matches neither id closes the dialog
		// without changing the result fields.
		this.dismiss();
	}
}
