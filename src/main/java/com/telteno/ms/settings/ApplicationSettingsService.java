/*
 * Exposes a bound-service interface that lets other components read and reset the browsing-history
 * flag held in ApplicationSettings; every bind returns the same binder.
 */
package com.telteno.ms.settings;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.telteno.ms.settings.ApplicationSettings.Key;

public class ApplicationSettingsService extends Service {

    private final IApplicationSettings.Stub binder = new IApplicationSettings.Stub() {

        @Override
        public final boolean consumeClearBrowsingHistoryFlag() {
            final ApplicationSettings helper = ApplicationSettings.getInstance();
            final boolean result = helper.getBoolean(Key.SHOULD_CLEAR_BROWSING_HISTORY);
            if (result) {
                helper.setString(Key.SHOULD_CLEAR_BROWSING_HISTORY, helper.serializer.serialize(false, boolean.class));
            }
            return result;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

}
