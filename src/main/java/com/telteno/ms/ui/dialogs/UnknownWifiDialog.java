/*
 * Shows a warning dialog with a message link, a toggle row and two buttons. show2 increments the
 * stored count under WIFI_WARN_NOTIFICATION_SHOWN_PER_DAY_COUNT each time it is called.
 * onCreateView keeps the views in fields, sets the toggle icon from the notification setting and
 * makes the message link clickable. onClick then uses those fields, so it relies on onCreateView
 * having run first. The toggle row writes its inverted state to SHOW_WIFI_WARN_NOTIFICATION
 * without closing, while the buttons and the link set a result code and dismiss.
 */
package com.telteno.ms.ui.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsNotification;
import com.telteno.ms.ui.UiHelper;

import androidx.fragment.app.FragmentManager;

public class UnknownWifiDialog extends BaseDialog implements View.OnClickListener {

	private TextView messageText;
	private View toggleRow;
	private ImageView toggleIcon;
	private Button confirmButton;
	private Button laterButton;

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
	public void show2(FragmentManager activity, String currentFragmentId) {
		super.show2(activity, currentFragmentId);

		/*
		* Increment counter of times this dialog has been shown
		* --------------------------------------------------------------------------------------------------------------
		*/
		int currentCount = ApplicationSettings.getInstance().getInt(ApplicationSettings.Key.WIFI_WARN_NOTIFICATION_SHOWN_PER_DAY_COUNT);
		ApplicationSettings appSettings = ApplicationSettings.getInstance();
		// The new count is serialized as an int before it is stored; for example, a stored 2
		// becomes 3.
		appSettings.put(ApplicationSettings.Key.WIFI_WARN_NOTIFICATION_SHOWN_PER_DAY_COUNT,
				appSettings.serializer.serialize(Integer.valueOf(currentCount + 1), int.class));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (UiHelper.isSmallScreen(this.getActivity())) {
			getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View dialogView = inflater.inflate(R.layout.dialog_unknown_wifi, container);

		/*
		* Get references to all relevant views in the dialog
		* --------------------------------------------------------------------------------------------------------------
		*/
		messageText = (TextView) dialogView.findViewById(R.id.unknownWifi_messageText);
		toggleRow = dialogView.findViewById(R.id.unknownWifi_toggleRow);
		toggleIcon = (ImageView) dialogView.findViewById(R.id.unknownWifi_toggleIcon);
		// These two buttons reuse the ids of the wifi-only dialog's buttons, so the unknown-wifi
		// layout must define views with those ids.
		confirmButton = (Button) dialogView.findViewById(R.id.settingsWifionly_confirmButton);
		laterButton = (Button) dialogView.findViewById(R.id.settingsWifionly_cancelButton);

		/*
		* Setup listeners for dialog buttons
		* --------------------------------------------------------------------------------------------------------------
		*/
		toggleRow.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		laterButton.setOnClickListener(this);

		/*
		* Setup the state of the icon to match enabled/disabled settings
		* --------------------------------------------------------------------------------------------------------------
		*/
		boolean showAgain = FsmsNotification.SHOW_WIFI_WARN_NOTIFICATION.isEnabled();
		// A selected icon means "do not show again", so an enabled setting gives an unselected
		// icon.
		toggleIcon.setSelected(!showAgain); // This acts as a negation for the setting.

		/*
		* Setup clicking on the link in the message
		* --------------------------------------------------------------------------------------------------------------
		*/
		SpannableString spannable = SpannableString.valueOf(messageText.getText());
		// If the message text from the layout already contains clickable spans, only the movement
		// method is set so that those links respond to taps. Otherwise the link is built below
		// from string resources.
		ClickableSpan[] clickableSpans = spannable.getSpans(0, spannable.length(), ClickableSpan.class);
		messageText.getMovementMethod();
		if (clickableSpans.length > 0) {
			// There are link spans already, make them clickable
			messageText.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			// add a link with a clickable span
			String linkText = getString(R.string.what_is_your_home_wifi);
			String template = getString(R.string.unknown_wifi_message);
			CharSequence fancyMessage = template;

			// Only a template that contains a '%' is formatted. Without one, the plain template is
			// shown with no link and no movement method.
			if (template.contains("%")) {
				String messageWithoutLink = getString(R.string.unknown_wifi_message, linkText);
				// indexOf finds the first occurrence, so the span lands there even if the link
				// text also appears elsewhere in the message. For example, with the message "Tap
				// here now" and the link text "here", startIndex is 4 and both spans cover 4 to 8.
				int startIndex = messageWithoutLink.indexOf(linkText);
				SpannableString messageWithLink = new SpannableString(messageWithoutLink);
				messageWithLink.setSpan(new UnderlineSpan(), startIndex, startIndex + linkText.length(), 0);
				// Tapping the link closes the dialog with BUTTON_NEUTRAL, which is distinct from
				// the results of the two buttons.
				messageWithLink.setSpan(new ClickableSpan() {
					@Override
					public void onClick(View view) {
						resultCode = DialogInterface.BUTTON_NEUTRAL;
						resultData = null;
						UnknownWifiDialog.this.dismiss();
					}
				}, startIndex, startIndex + linkText.length(), 0);
				// Without LinkMovementMethod, the ClickableSpan would not receive taps.
				messageText.setMovementMethod(LinkMovementMethod.getInstance());
				fancyMessage = messageWithLink;
			}
			messageText.setText(fancyMessage);
		}

		return dialogView;
	}

	@Override
	public void onClick(View view) {
		// The toggle row neither dismisses the dialog nor sets a result, so the user can flip it
		// several times before choosing a button.
		if (view.getId() == toggleRow.getId()) {

			// inverse to match the current state
			boolean willBeShownAgain = !toggleIcon.isSelected();
			// For example, a selected icon becomes unselected here, and the setting below is then
			// stored as enabled.
			toggleIcon.setSelected(willBeShownAgain);

			// This acts as a negation for the setting. We want to store the opposite of the checkbox state.
			FsmsNotification.SHOW_WIFI_WARN_NOTIFICATION.setEnabled(!willBeShownAgain);
		}
		else if (view.getId() == confirmButton.getId()) {
			resultCode = Activity.RESULT_OK;
			resultData = null; // no additional data
			this.dismiss();
		}
		else if (view.getId() == laterButton.getId()) {
			resultCode = DialogInterface.BUTTON_NEGATIVE;
			resultData = null; // no additional data
			this.dismiss();
		}
	}
}
