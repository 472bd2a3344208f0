// Stand-in (not the real library): Firebase is a Google service and is not rebuilt here; see the class comment.
package com.google.firebase;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

/**
 * Stand-in for Firebase's FirebaseOptions (com.google.firebase:firebase-common, not on Maven
 * Central): the identifiers of the Firebase project the app belongs to. Firebase is not rebuilt
 * here; these values only travel with the stand-in FirebaseApp. Only the members the app's code
 * uses.
 */
public final class FirebaseOptions {
    public final String applicationId;
    public final String apiKey;
    public final String databaseUrl;
    public final String gaTrackingId;
    public final String gcmSenderId;
    public final String storageBucket;
    public final String projectId;

    /**
     * Public here, while Firebase's constructor is private and its options are made only through
     * FirebaseOptions.Builder's build().
     */
    public FirebaseOptions(String applicationId, String apiKey, String databaseUrl, String gaTrackingId,
            String gcmSenderId, String storageBucket, String projectId) {
        this.applicationId = applicationId;
        this.apiKey = apiKey;
        this.databaseUrl = databaseUrl;
        this.gaTrackingId = gaTrackingId;
        this.gcmSenderId = gcmSenderId;
        this.storageBucket = storageBucket;
        this.projectId = projectId;
    }

    /**
     * Reads the options from the string resources that the google-services plugin generates
     * (google_app_id, google_api_key, ...), as Firebase does. Without google_app_id there are no
     * options and null is returned.
     */
    static FirebaseOptions fromResource(Context context) {
        String applicationId = read(context, "google_app_id");
        if (TextUtils.isEmpty(applicationId)) {
            return null;
        }
        return new FirebaseOptions(applicationId, read(context, "google_api_key"),
                read(context, "firebase_database_url"), read(context, "ga_trackingId"),
                read(context, "gcm_defaultSenderId"), read(context, "google_storage_bucket"),
                read(context, "project_id"));
    }

    private static String read(Context context, String name) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : resources.getString(id);
    }

    /** Collects option values; FirebaseOptions is then made from its fields. */
    public static final class Builder {
        /**
         * Only public fields here, while Firebase's Builder has setters such as setApiKey and a
         * build() method, neither of which this stub has.
         */
        public String applicationId;
        public String apiKey;
        public String databaseUrl;
        public String gaTrackingId;
        public String gcmSenderId;
        public String storageBucket;
        public String projectId;

        public Builder() {
        }
    }
}
