package com.telteno.ms.push;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.URI;
import java.util.Locale;

/**
 * Container class encapsulating information of a single GCM push message to be shown as Android notification.
 *
 * @see PushMessageProcessor
 */
public class PushNotificationMessage implements Parcelable {

	public static final Creator<PushNotificationMessage> CREATOR = new Creator<PushNotificationMessage>() {
		@Override
		public final PushNotificationMessage createFromParcel(Parcel parcel) {
			return new PushNotificationMessage(parcel);
		}

		@Override
		public final PushNotificationMessage[] newArray(int size) {
			return new PushNotificationMessage[size];
		}
	};
	/**
	 * Domain-specific type of message.
	 */
	public Type type;
	/**
	 * Message title
	 */
	public String title;
	/**
	 * Message body
	 */
	public String body;
	/**
	 * title of button to be shown
	 */
	public String buttonTitle;
	/**
	 * Where to direct if user presses the button
	 */
	public URI buttonUrl;
	/**
	 * Relates to which campaign this message belongs to.
	 */
	public String campaignId;

	private PushNotificationMessage(Type type, String title, String body, String buttonTitle, URI buttonUrl,
			String campaignId) {

		this.type = type;
		this.title = title;
		this.body = body;
		this.buttonTitle = buttonTitle;
		this.buttonUrl = buttonUrl;
		this.campaignId = campaignId;
	}

	/**
	 * Create a new {@link PushNotificationMessage notice}.
	 *
	 * @param type        type of notice
	 * @param title       title to be shown at notice
	 * @param body        Body of notice: main message content
	 * @param buttonTitle title of button to be shown
	 * @param buttonUrl   Where to direct if user presses the button.
	 * @param campaignId  Relates to which campaign this message belongs to.
	 */
	public PushNotificationMessage(String type, String title, String body, String buttonTitle, URI buttonUrl,
			String campaignId) {
		// The type name is trimmed and upper-cased with the ENGLISH locale, so parsing does not
		// depend on the device locale, for example " nps " becomes NPS. A null type throws
		// NullPointerException.
		this(parseType(type.trim().toUpperCase(Locale.ENGLISH)), title, body, buttonTitle, buttonUrl, campaignId);
	}

	/**
	 * Un-marshal {@link PushNotificationMessage} from given parcelable.
	 */
	private PushNotificationMessage(Parcel in) {

		// Reads must keep the exact field order used in writeToParcel. The type is stored by
		// ordinal, so reordering the Type constants breaks parcels that are already written.
		type = Type.values()[in.readInt()];
		title = in.readString();
		body = in.readString();
		buttonTitle = in.readString();
		buttonUrl = (URI) in.readSerializable();
		campaignId = in.readString();
	}

	private static Type parseType(final String typeUpper) {
		Type type;
		try {
			type = Type.valueOf(typeUpper);
		} catch (IllegalArgumentException ignore) {
			// Unknown type names fall back to DB_MARKETING instead of failing.
			type = Type.DB_MARKETING;
		}
		return type;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int i) {

		// Write order must match the Parcel constructor's read order.
		out.writeInt(type.ordinal());
		out.writeString(title);
		out.writeString(body);
		out.writeString(buttonTitle);
		out.writeSerializable(buttonUrl);
		out.writeString(campaignId);

	}

	/**
	 * Different types of messages currently supported by our application.
	 */
	public enum Type {

		// DO NOT CHANGE VALUES NAMES BELOW! VALUES ARE SENT BY BACKEND IN GCM PAYLOAD.
		DB_MARKETING,
		NAGGING,
		NPS,
		PRODUCT_TIP
	}
}
