package androidx.core;

/**
 * The app's own classes that its code names inside androidx.core.R; the build merges them into
 * the R that aapt makes for this package.
 */
public final class R {
    /** Whether the device's location services are on (any location provider enabled). */
    public static final class aux {
        private final android.content.Context context;

        public aux(android.content.Context context) {
            this.context = context;
        }

        public boolean isLocationEnabled() {
            android.location.LocationManager manager = (android.location.LocationManager)
                    context.getSystemService(android.content.Context.LOCATION_SERVICE);
            return manager != null && androidx.core.location.LocationManagerCompat.isLocationEnabled(manager);
        }
    }

    /**
     * Anti-theft registration parameters (the app's RegistrationListener): the session credentials
     * of the remote anti-theft service and whether the registration is active, kept in private
     * preferences.
     */
    public static final class con implements app.scan.RegistrationListener {
        private final android.content.SharedPreferences preferences;

        public con(android.content.Context context) {
            this.preferences = context.getSharedPreferences("antitheft_registration",
                    android.content.Context.MODE_PRIVATE);
        }

        /** Ready once credentials were stored and the registration is active. */
        @Override
        public boolean isReady() {
            return preferences.getBoolean("active", false)
                    && preferences.getString("session_id", null) != null
                    && preferences.getString("access_token", null) != null;
        }

        @Override
        public void setActive(boolean isReady) {
            preferences.edit().putBoolean("active", isReady).apply();
        }

        @Override
        public void store(String sessionId, String accessToken, String httpAuthHeader) {
            preferences.edit().putString("session_id", sessionId).putString("access_token", accessToken)
                    .putString("http_auth_header", httpAuthHeader).apply();
        }
    }

    /**
     * Anti-theft preferences (the app's SettingsCallback): the registration identifiers reported
     * by the settings handling and the enabled flag, kept in private preferences; and the silencing
     * of the alarm (AlarmSilencerActivity).
     */
    public static final class if_ implements app.scan.SettingsCallback {
        private final android.content.Context context;
        private final android.content.SharedPreferences preferences;

        public if_(android.content.Context context) {
            this.context = context;
            this.preferences = context.getSharedPreferences("antitheft_preferences",
                    android.content.Context.MODE_PRIVATE);
        }

        @Override
        public void reportRegistration(String mid, String eid, String authHeader, String verHash) {
            preferences.edit().putString("mid", mid).putString("eid", eid)
                    .putString("auth_header", authHeader).putString("ver_hash", verHash).apply();
        }

        @Override
        public void setEnabled(boolean enabled) {
            preferences.edit().putBoolean("enabled", enabled).apply();
        }

        /**
         * Silences a sounding anti-theft alarm: the alarm service is told to stop (0 repetitions).
         * With reset, the service is also stopped outright, so that no redelivered start command
         * sounds the alarm again.
         */
        public void silenceAlarm(boolean reset) {
            android.content.Intent intent = new android.content.Intent(context,
                    com.telteno.antitheft.SoundAlarmService.class);
            intent.putExtra("com.telteno.antitheft.SoundAlarmService.NUMBER_OF_ALARM_REPETITION", 0);
            try {
                context.startService(intent);
            } catch (IllegalStateException e) {
                // not allowed from the background: the service is stopped below or keeps its state
            }
            if (reset) {
                context.stopService(intent);
            }
        }
    }
}
