/*
 * Keeps one process-wide SQLite helper for a cache table that maps a text key to an integer value
 * and an integer expiry time. getEntry reads one row by key, and trimEntries deletes the rows that
 * expire first. The first caller's context opens the database, and later getInstance calls return
 * the same instance.
 */
package app.scan;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the response cache database.
 */
public final class ResponseCache {

    private static volatile ResponseCache instance = null;
    public final CacheDatabaseHelper helper;

    // Prevent direct instantiation.
    private ResponseCache(Context context) {
        helper = new CacheDatabaseHelper(context);
    }

    /**
     * Creates the instance lazily under synchronization; the context passed on later calls is
     * ignored.
     */
    public static synchronized ResponseCache getInstance(Context context) {
        if (instance == null) {
            instance = new ResponseCache(context);
        }
        return instance;
    }

    public static final class CacheDatabaseHelper extends SQLiteOpenHelper {

        public static int DEFAULT_LIMIT = 10000;
        private final static String DATABASE_NAME = "LORSP_CACHE";
        private final static int DATABASE_VERSION = 1;

        private final static String KEY_TABLE = "t1";
        private final static String KEY_SIG = "c1";
        private final static String KEY_VALUE = "c2";
        private final static String KEY_EXPIRES = "c3";
        private final static String EXPIRES_INDEX_NAME = "EXPIRES_INDEX";

        /**
         * ON CONFLICT REPLACE makes a second insert for an existing key replace its row instead of
         * failing.
         */
        private final static String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + KEY_TABLE + ""
                + "(" + KEY_SIG + " TEXT PRIMARY KEY NOT NULL UNIQUE ON CONFLICT REPLACE,"
                + KEY_VALUE + " INTEGER NOT NULL,"
                + KEY_EXPIRES + " INTEGER NOT NULL)";
        /**
         * The index on the expiry column serves the ORDER BY in trimEntries.
         */
        private final static String CREATE_INDEX_SQL = "CREATE INDEX '" + EXPIRES_INDEX_NAME + "' ON "
                + KEY_TABLE + " ('" + KEY_EXPIRES + "')";

        public CacheDatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(final SQLiteDatabase database) {
            database.execSQL(CREATE_TABLE_SQL);
            database.execSQL(CREATE_INDEX_SQL);
        }

        @Override
        public void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
            // Do nothing as of now.
        }

        /**
         * Returns null when no row has the key. Because the key is unique, at most one row is
         * read.
         */
        public NrsCacheEntry getEntry(String key) {
            NrsCacheEntry entry = null;

            Cursor cursor = getReadableDatabase().query(
                    KEY_TABLE,
                    null,
                    KEY_SIG + "=?",
                    new String[]{key},
                    null,
                    null,
                    null,
                    null);


            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int value = cursor.getInt(cursor.getColumnIndex(KEY_VALUE));
                        long expires = cursor.getLong(cursor.getColumnIndex(KEY_EXPIRES));
                        entry = new NrsCacheEntry(key,value, expires);
                    }
                } finally {
                    cursor.close();
                }
            }
            return entry;
        }

        /**
         * Removes the given number of entries that expire first.
         * @param limit Number of entries to remove
         * @param noExpirationTime Whether or not to include those with zero expiration time
         */
        public void trimEntries(int limit, boolean noExpirationTime) {

            SQLiteDatabase db = getReadableDatabase();
            // Query SQLite about table size
            long db_size = DatabaseUtils.queryNumEntries(db, KEY_TABLE);

            String CONFIG_LIMIT = "";
            // Unless noExpirationTime is true, rows with expiry 0 are never chosen. With expiries
            // 0, 50 and 100 and a limit of 2, false deletes 50 and 100 and true deletes 0 and 50.
            if (!noExpirationTime){
                CONFIG_LIMIT = "WHERE " + KEY_EXPIRES + ">0";
            }
            try {
                String rawQuery = "DELETE from " + KEY_TABLE
                        + " WHERE " + KEY_SIG + " IN (SELECT " + KEY_SIG
                        + " from " + KEY_TABLE
                        + " " + CONFIG_LIMIT
                        + " ORDER BY " + KEY_EXPIRES + " ASC"
                        + " LIMIT " + limit
                        + " )";
                getWritableDatabase().execSQL(rawQuery);
            } catch (SQLException e) {
                e.getMessage();
            }
            // Query SQLite about table size
            db_size = DatabaseUtils.queryNumEntries(getReadableDatabase(), KEY_TABLE);
        }
    }


}
