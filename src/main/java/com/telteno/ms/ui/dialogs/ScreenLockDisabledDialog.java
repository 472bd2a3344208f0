/*
 * Shows a notice that the screen lock is disabled. Both texts are filled with the anti-theft name,
 * and the secondary text also gets the company name. The dialog itself handles clicks from both
 * buttons: the enable button opens the anti-theft setup activity, and every click closes the
 * dialog without setting a result code.
 */
package com.telteno.ms.ui.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.ui.AntiTheftSettingUpActivity;

public class ScreenLockDisabledDialog extends BaseDialog implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View dialogView = inflater.inflate(R.layout.dialog_screen_lock_disabled, container);

		TextView mainTextView = (TextView) dialogView.findViewById(R.id.screenLockDisabled_mainText);
		mainTextView.setText(getString(R.string.screenLockDisabled_mainText, getString(R.string.anti_theft_name)));

		TextView secondaryTextView = (TextView) dialogView.findViewById(R.id.screenLockDisabled_secondaryText);
		secondaryTextView.setText(getString(R.string.screenLockDisabled_secondaryText,
				getString(R.string.company_name),
				getString(R.string.anti_theft_name)));

		dialogView.findViewById(R.id.screenLockDisabled_enableAntiTheftBtn).setOnClickListener(this);
		dialogView.findViewById(R.id.screenLockDisabled_cancelButton).setOnClickListener(this);

		return dialogView;
	}

	@Override
	public void onClick(View v) {
		// Any other clicked view, which here is only the cancel button, skips the activity start
		// and just dismisses.
		if (v.getId() == R.id.screenLockDisabled_enableAntiTheftBtn) {
			Intent i = new Intent(getActivity(), AntiTheftSettingUpActivity.class);
			// Passes the wizard type to the setup activity under the "wizard.extra_type" key.
			i.putExtra("wizard.extra_type", 2);
			startActivity(i);
		}
		dismiss();
	}
}
