/*
 * A lazily created singleton over SettingsBase, stored under the name fsms_update_information,
 * with typed getters for its fields. Only four fields get defaults here: service state Undefined,
 * expiry EPOCH_DATE, and 30 and 7 warning days. The rest are read as strings. clear and save form
 * a pair: clear opens a batch and stages the defaults, and nothing is written until save commits
 * it.
 */
package com.telteno.ms.settings;

import android.content.Context;

import java.util.Date;
import java.util.HashMap;

import app.scan.SettingsBase;
import app.scan.ValueProvider;

/**
 * The stored licence: its service state, expiry date and the days before expiry at which the
 * app warns. Activation and the update server's replies write it.
 */
public final class FsmsUpdateInformation extends SettingsBase<FsmsUpdateInformation.Field> {
    /**
     * Created on the first getInstance call and guarded by that method's class lock.
     */
    private static FsmsUpdateInformation instance;

    /**
     * The codes, not the ordinals, identify the fields, and they are not contiguous (5, 18, 26, 32
     * and so on). getProperty looks fields up by these codes, so a code must not change once
     * stored data uses it.
     */
    public enum Field implements ValueProvider {
        SERVICE_STATE(0),
        EXPIRY_DATE(1),
        SOON_DAYS(2),
        VERY_SOON_DAYS(3),
        // The licence key and the server-given values that the update requests send back or use
        // as addresses (getProperty reads these by code).
        KEY(4),
        AVS_ID_CODE(5),
        LICENSE_ACCEPTANCE_URL(18),
        ANTITHEFT_RESPONSE_URL(26),
        ANTITHEFT_RESET_URL(32),
        REMOTE_SETTINGS_DOWNLOAD_URL(33),
        REMOTE_SETTINGS_RESPONSE_URL(34),
        REMOTE_SETTINGS_FILE_ID(35),
        CLOUD_CLIENT_ID_URL(36),
        // The FCM sender id that push messages must come from (FcmHelper.getClientId).
        REGISTRATION_ID(37),
        // The key that signs the remote commands sent by SMS.
        SIGNING_KEY(38);

        private final int code;

        Field(int code) {
            this.code = code;
        }

        @Override
        public final int getCode() {
            return code;
        }
    }

    private FsmsUpdateInformation(Context context) {
        // The double-brace map is an anonymous HashMap subclass filled in its initialiser; these
        // four entries are the only defaults given.
        super(context, "fsms_update_information", new HashMap<Field, Object>() {{
            put(Field.SERVICE_STATE, ServiceState.Undefined);
            put(Field.EXPIRY_DATE, ApplicationSettings.EPOCH_DATE);
            put(Field.SOON_DAYS, 30);
            put(Field.VERY_SOON_DAYS, 7);
        }});
    }

    public static synchronized FsmsUpdateInformation getInstance(Context context) {
        if (instance == null) {
            // The application context is kept instead of the one passed in, so the long-lived
            // singleton never holds on to an activity.
            instance = new FsmsUpdateInformation(context.getApplicationContext());
        }
        return instance;
    }

    public ServiceState getState() {
        return get(Field.SERVICE_STATE, ServiceState.class);
    }

    public Date getExpiryDate() {
        return getDate(Field.EXPIRY_DATE);
    }

    public int getSoonDays() {
        return getInt(Field.SOON_DAYS);
    }

    public int getVerySoonDays() {
        return getInt(Field.VERY_SOON_DAYS);
    }

    /** The licence key the update server handed over, or null before activation. */
    public String getKey() {
        return getString(Field.KEY);
    }

    /** The id code the server gave this installation, or null. */
    public String getAvsIdCode() {
        return getString(Field.AVS_ID_CODE);
    }

    /** A stored server-given value by its field code; null when none is stored or no field has that code. */
    public String getProperty(int code) {
        // A linear scan over the codes. Example: getProperty(33) returns the remote settings
        // download URL, while getProperty(6) finds no field and returns null.
        for (Field field : Field.values()) {
            if (field.getCode() == code) {
                return getString(field);
            }
        }
        return null;
    }

    public String getRemoteSettingsDownloadUrl() {
        return getString(Field.REMOTE_SETTINGS_DOWNLOAD_URL);
    }

    public String getRemoteSettingsResponseUrl() {
        return getString(Field.REMOTE_SETTINGS_RESPONSE_URL);
    }

    public String getRemoteSettingsFileId() {
        return getString(Field.REMOTE_SETTINGS_FILE_ID);
    }

    public String getCloudClientIdUrl() {
        return getString(Field.CLOUD_CLIENT_ID_URL);
    }

    /**
     * The FCM sender id that push messages must come from, as the update server configured it;
     * null while none is configured.
     */
    public String getRegistrationId() {
        return getString(Field.REGISTRATION_ID);
    }

    /** Stages the reset of every field to its default; {@link #save()} writes it. */
    public void clear() {
        // The batch opened here is closed only by save. Calling clear without save leaves the
        // reset staged but unwritten.
        beginBatch();
        for (Field field : Field.values()) {
            put(field, defaultValues.get(field));
        }
    }

    /** Writes the changes staged since {@link #clear()}. */
    public void save() {
        commitBatch();
    }

    public String getSigningKey() {
        return getString(Field.SIGNING_KEY);
    }
}
