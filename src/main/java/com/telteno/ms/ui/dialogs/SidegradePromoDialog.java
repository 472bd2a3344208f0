/*
 * Shows a promotion dialog whose text names the trial product and the company. The confirm button
 * records that the promotion was clicked, tries to open a view intent and closes with RESULT_OK.
 * The later button closes with BUTTON_NEGATIVE. Whether the later button appears at all is read
 * from a boolean extra on the hosting activity's intent. Small screens get a frameless,
 * full-screen window, set up across onCreate and onActivityCreated.
 */
package com.telteno.ms.ui.dialogs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.ui.UiHelper;

import app.scan.ActivationState;

public class SidegradePromoDialog extends BaseDialog {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (UiHelper.isSmallScreen(this.getActivity())) {
			setStyle(STYLE_NO_FRAME, 0);
		} else {
			setStyle(STYLE_NO_TITLE, 0);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (UiHelper.isSmallScreen(this.getActivity())) {
			Window dialogWindow = getDialog().getWindow();
			// The layout change is skipped when the dialog has no window.
			if (dialogWindow != null) {
				dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final SidegradePromoDialog self = this;

		// The extra defaults to true, so an intent without it shows the later button; only an
		// explicit false hides it.
		boolean shouldShowLaterButton = getActivity().getIntent().getBooleanExtra("com.telteno.EXTRA_SHOULD_SHOW_LATER_BUTTON", true);
		View dialogView = inflater.inflate(R.layout.dialog_sidegrade_promo, container);

		TextView dialogText = (TextView) dialogView.findViewById(R.id.sidegrade_promo_text);
		dialogText.setText(getString(R.string.sidegradePromo_mainText,
				getString(R.string.trial_product_name),
				getString(R.string.company_name)));

		Button confirmButton = (Button) dialogView.findViewById(R.id.sidegrade_promo_confirm_button);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				self.resultCode = Activity.RESULT_OK;
				self.resultData = null; // no additional data


				// The click is recorded before the intent is started, so it is kept even when no
				// activity can handle the intent.
				ActivationState.markSidegradeClicked();

				Uri uri = Uri.parse("");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// An ActivityNotFoundException is caught and ignored, so the dialog still
				// dismisses with RESULT_OK when nothing handles the intent.
				try {
					self.getContext().startActivity(intent);
				} catch (ActivityNotFoundException e) {}
				self.dismiss();
			}
		});

		Button laterButton = (Button) dialogView.findViewById(R.id.safe_second_button);
		if (shouldShowLaterButton) {
			laterButton.setVisibility(View.VISIBLE);
			laterButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					self.resultCode = DialogInterface.BUTTON_NEGATIVE;
					self.resultData = null; // no additional data
					self.dismiss();
				}
			});
		} else {
			// GONE removes the button from the layout so it takes no space, and no listener is
			// attached in this case.
			laterButton.setVisibility(View.GONE);
		}

		return dialogView;
	}
}
