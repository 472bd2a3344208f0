/*
 * Constants shared by the ratings provider and its readers, so both sides name the same URI and
 * columns.
 */
package com.telteno.ms.applicationprivacy;

import android.net.Uri;

/**
 * The contract of the app privacy ratings provider: its address and the columns of its table of
 * rated apps. A rating is 1 (low risk), 2 (medium) or 3 (high).
 */
public final class AppPrivacyContentProviderContract {

    /** The provider's authority. */
    public static final String AUTHORITY = "com.telteno.ms.applicationprivacy";

    private AppPrivacyContentProviderContract() {
    }

    /**
     * The rated apps, one row per installed app.
     */
    public static final class Ratings {
        /**
         * The provider builds the same table for every URI it is queried with; this one only names
         * it for callers.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/ratings");

        /**
         * _id is the column that Android cursor adapters look for as the row id.
         */
        public static final String COLUMN_ID = "_id";
        public static final String COLUMN_PACKAGE_NAME = "column_package_name";
        public static final String COLUMN_APPLICATION_NAME = "column_application_name";
        public static final String COLUMN_RATING = "column_rating";

        /** The columns the ratings screen reads. */
        public static final String[] PROJECTION = {
                COLUMN_ID, COLUMN_PACKAGE_NAME, COLUMN_APPLICATION_NAME, COLUMN_RATING
        };

        private Ratings() {
        }
    }
}
