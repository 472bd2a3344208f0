package com.telteno.ms.push;

import android.content.Context;
import android.os.Bundle;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.FsmsNotification;
import com.telteno.ms.tracking.TrackingHelper;

import java.net.URI;
import java.net.URISyntaxException;

import app.scan.NotificationManagerHelper;
import app.scan.ProtectionFeature;
import app.scan.SecureBroadcastReceiver;

/**
 * Processor for GCM incoming push notifications.
 * <p/>
 * This class shows an Android notification with the information of the message:
 * <ul>
 * <li>Notice: message type id; this could be used to react differently on different type of messages</li>
 * <li>Campaign id: which campaign this message belongs to</li>
 * <li>Title: message title</li>
 * <li>Body: message body</li>
 * <li>Button title: title of button to be shown for message</li>
 * <li>Button URL: where to direct if user presses the button</li>
 * </ul>
 *
 * @see com.telteno.ms.settings.FsmsNotification#SHOW_IN_APP_PUSH_NOTIFICATION
 */
public class PushMessageProcessor extends SecureBroadcastReceiver {

	/**
	 * Validates payload of incoming push message and triggers tracking API.
	 */
	@Override
	public final boolean isValidPayload(Bundle payload) {

		// The message is valid only when pns_message_type_id is present and equal to
		// "db_marketing". A missing key yields the empty default and fails the check.
		final String emptyString = "";
		String messageTypeId = payload.getString("pns_message_type_id", emptyString);

		final boolean validMessageId = payload.containsKey("pns_message_type_id") && (messageTypeId
				.equals("db_marketing"));
		boolean valid = false;

		if (validMessageId) {

			boolean showInApp = FsmsNotification.SHOW_IN_APP_PUSH_NOTIFICATION.isEnabled();
			String campaignId = payload.getString("pns_campaign_id", "");
			// Tracking happens for every db_marketing message, before the parental control check.
			// The third argument is true when in-app display is disabled.
			TrackingHelper.getInstance().trackEvent(41, messageTypeId, !showInApp, campaignId);

			Context context = MobileSecurityApplication.getContext();
			final boolean parentalControlEnabled = ProtectionFeature.PARENTAL_CONTROL.isActive(context);
			// When parental control is active, the message is tracked but rejected.
			if (!parentalControlEnabled) {
				valid = true;
			}
		}
		return valid;
	}

	/**
	 * Shows the received message as a notification if notifications are enabled.
	 */
	@Override
	public boolean shouldAbort(Bundle message) {

		// A malformed button URL drops the notification silently, and the message is still
		// aborted.
		try {
			final boolean showNotification = (FsmsNotification.SHOW_APP_NOTIFICATIONS.isEnabled()
					&& FsmsNotification.SHOW_IN_APP_PUSH_NOTIFICATION.isEnabled());
			if (showNotification) {

				PushNotificationMessage notification = fromBundle(message);
				Context context = MobileSecurityApplication.getContext();
				NotificationManagerHelper notificationManagerHelper = new NotificationManagerHelper(context);
				notificationManagerHelper.show(-48, notification, message);
			}
		} catch (URISyntaxException ignore) {
		}
		// Always returns true, whether or not a notification was shown.
		boolean shouldAbort = true;
		return shouldAbort;
	}

	/**
	 * Helper method which returns a new instance of {@link PushNotificationMessage} created from given {@link Bundle} and then returns it.
	 */
	public static PushNotificationMessage fromBundle(Bundle message) throws URISyntaxException {
		final String buttonUrl = message.getString("pns_message_button_url", "");
		// A missing URL gives an empty string, which parses to an empty relative URI, not an
		// exception.
		URI uri = new URI(buttonUrl);
		return new PushNotificationMessage(
				message.getString("pns_message_type_id", ""),
				message.getString("pns_message_title", ""),
				message.getString("pns_message_body", ""),
				message.getString("pns_message_button_title", ""),
				uri,
				message.getString("pns_campaign_id", "")
		);
	}
}
