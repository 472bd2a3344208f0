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
    private static FsmsUpdateInformation instance;

    public enum Field implements ValueProvider {
        SERVICE_STATE(0),
        EXPIRY_DATE(1),
        SOON_DAYS(2),
        VERY_SOON_DAYS(3);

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
        super(context, "fsms_update_information", new HashMap<Field, Object>() {{
            put(Field.SERVICE_STATE, ServiceState.Undefined);
            put(Field.EXPIRY_DATE, ApplicationSettings.EPOCH_DATE);
            put(Field.SOON_DAYS, 30);
            put(Field.VERY_SOON_DAYS, 7);
        }});
    }

    public static synchronized FsmsUpdateInformation getInstance(Context context) {
        if (instance == null) {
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
}
