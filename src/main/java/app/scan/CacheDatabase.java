/*
 * Keeps a SQLite cache of scan results keyed by a hash string, plus a small table of per-key hit
 * counters that have their own expiry. The single instance from getInstance opens the writable
 * database once. openDatabase then checks the results table by decoding every stored value, and
 * recreates the table if that fails. put() inserts a row, first trimming expired and
 * early-expiring rows when the table is at its cap. get() returns only unexpired rows and deletes
 * any expired row it finds. The infection-name and extra columns go through a ValueCodec on write
 * and on read.
 */
package app.scan;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.Settings;
import android.support.v4.os.ResultReceiver;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * SQLiteOpenHelper calls onCreate for a new file and onUpgrade when the stored version is below
 * DB_VERSION. Both run from getWritableDatabase inside openDatabase.
 */
public final class CacheDatabase extends SQLiteOpenHelper
{
    /**
     * When the file's version is lower than this, onUpgrade runs with the old number. Its steps
     * cover old versions up to 5.
     */
    private final static int DB_VERSION = 6;
    private final static String RESULTS_TABLE = "t1";
    private final static String ACCESS_TABLE = "t2";
    private final static String RESULTS_TABLE_LEGACY_1 = "ORSP_RESULT";
    private final static String DB_NAME = "ORSP_CACHE";
    private final static String FIELD_ID = "c1";
    private final static String FIELD_SHA = "c2";
    private final static String FIELD_EXPIRES = "c3";
    private final static String FIELD_FSO_RESULT = "c4";
    private final static String FIELD_INFECTED_NAME = "c5";
    private final static String FIELD_SOURCE = "c6";
    private final static String FIELD_EXTRA = "c7";
    /**
     * Row cap for the results table that put() trims against. It is static, and getInstance sets
     * it to 10000 on every call.
     */
    private static int maxEntries;

    /**
     * Set once by openDatabase. Every query method uses it directly, so openDatabase must have run
     * first, as getInstance ensures.
     */
    private SQLiteDatabase database;
    private ValueCodec codec;
    /**
     * Assigned only inside the synchronized getInstance, which also opens the database before
     * returning.
     */
    private static volatile CacheDatabase instance;

    @SuppressLint("HardwareIds")
    private CacheDatabase(final Context context)
    {
        super(context, DB_NAME, null, DB_VERSION);
        // The codec is built from ANDROID_ID and the package name, so stored encoded values depend
        // on both. It is set here, before openDatabase runs, because onUpgrade and isTableReadable
        // both use it.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        codec = new ValueCodec(id, context.getPackageName());
    }

    public static synchronized CacheDatabase getInstance(final Context context)
    {
        // This runs before the null check, so the cap is reset to 10000 even when the instance
        // already exists.
        maxEntries = 10000;
        if (instance == null)
        {
            instance = new CacheDatabase(context);
            instance.openDatabase();
        }
        return instance;
    }

    @Override
    public final void onCreate(final SQLiteDatabase db)
    {
        // The sha column is unique with ON CONFLICT REPLACE. Inserting an existing key therefore
        // replaces the old row with a new one and a new id, instead of failing.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + RESULTS_TABLE + "(" +
                FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                FIELD_SHA + " TEXT not null unique ON CONFLICT REPLACE," +
                FIELD_EXPIRES + " INTEGER not null," +
                FIELD_FSO_RESULT + " INTEGER not null," +
                FIELD_INFECTED_NAME + " TEXT," +
                FIELD_SOURCE + " INTEGER, " +
                FIELD_EXTRA + " TEXT)");
        // The access table has the same conflict rule on sha. Its FIELD_FSO_RESULT column is used
        // as a hit counter by recordHit.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + ACCESS_TABLE + " ("
                +  FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                +  FIELD_SHA + " TEXT not null unique ON CONFLICT REPLACE,"
                +  FIELD_EXPIRES + " INTEGER not null,"
                +  FIELD_FSO_RESULT + " INTEGER not null )");
    }

    @Override
    public final void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
    {
        // The steps add up by version. A file at version 3 or older gets both current tables from
        // onCreate, so it skips the column add meant for version 4. The access-table step is then
        // a no-op because of IF NOT EXISTS. Example: from 4, FIELD_EXTRA is added and then the
        // access table is created; from 5, only the access table is created.
        if (oldVersion <= 3)
        {
            onCreate(db);
            // Maps the old table's column names to the current ones. copyTable also receives the
            // codec and a set naming FIELD_INFECTED_NAME, the column that put() stores
            // codec-encoded.
            Map<String, String> mapping = new HashMap<>();
            mapping.put("_id", FIELD_ID);
            mapping.put("sha", FIELD_SHA);
            mapping.put("expires", FIELD_EXPIRES);
            mapping.put("fso_r", FIELD_FSO_RESULT);
            mapping.put("infname", FIELD_INFECTED_NAME);
            mapping.put("source", FIELD_SOURCE);
            Set<String> encoded = new HashSet<>();
            encoded.add(FIELD_INFECTED_NAME);
            ResultReceiver.ReceiverUtils.Companion.copyTable(db, RESULTS_TABLE_LEGACY_1, RESULTS_TABLE, mapping, codec, encoded);
            // The old table is dropped only after copyTable has returned.
            db.execSQL("DROP TABLE IF EXISTS " + RESULTS_TABLE_LEGACY_1);
        }
        if (oldVersion == 4)
        {
            db.execSQL("ALTER TABLE " + RESULTS_TABLE + " ADD COLUMN " + FIELD_EXTRA + " TEXT");
        }
        if (oldVersion <= 5)
        {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + ACCESS_TABLE + " ("
                    +  FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    +  FIELD_SHA + " TEXT not null unique ON CONFLICT REPLACE,"
                    +  FIELD_EXPIRES + " INTEGER not null,"
                    +  FIELD_FSO_RESULT + " INTEGER not null )");
        }
    }

    public final synchronized void openDatabase()
    {
        if (database == null)
        {
            this.database = getWritableDatabase();
            // If any stored value fails to decode, the results table is dropped and recreated
            // empty, with the same schema onCreate uses. The access table is left as it is.
            if (!isTableReadable())
            {
                database.execSQL("DROP TABLE IF EXISTS " + RESULTS_TABLE);
                database.execSQL("CREATE TABLE IF NOT EXISTS " + RESULTS_TABLE + "(" +
                        FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        FIELD_SHA + " TEXT not null unique ON CONFLICT REPLACE," +
                        FIELD_EXPIRES + " INTEGER not null," +
                        FIELD_FSO_RESULT + " INTEGER not null," +
                        FIELD_INFECTED_NAME + " TEXT," +
                        FIELD_SOURCE + " INTEGER, " +
                        FIELD_EXTRA + " TEXT)");
            }
        }
    }

    public final void put(ScanCacheEntry entry)
    {
        // Trimming is considered only when the key is not already cached and the table is at the
        // cap. get() also returns null, and deletes the row, for an expired key, so that key
        // counts as new here.
        if (get(entry.key) == null && countEntries() >= maxEntries)
        {
            // Expired rows are removed first. A SQL error here is ignored and the method carries
            // on.
            try { database.execSQL("DELETE from " + RESULTS_TABLE + " WHERE " + FIELD_EXPIRES + " < "
                    + System.currentTimeMillis()); }
            catch (SQLException ignore) { }

            countEntries();
            int entries = countEntries();
            if (entries >= maxEntries)
            {
                // Example: with a cap of 10000 and 10005 rows, toRemove = 1000 + 5 = 1005.
                int toRemove = maxEntries/10; //always remove at least this many
                if (entries > maxEntries) toRemove += entries-maxEntries;
                try
                {
                    // First pass: among the toRemove rows with the earliest expiry, only those
                    // whose FSO result is above 101 are deleted.
                    String trim = "DELETE from " + RESULTS_TABLE + " WHERE "
                            + FIELD_FSO_RESULT + " > " + 101 + " AND "
                            + FIELD_ID + " IN (SELECT " + FIELD_ID + " from "
                            + RESULTS_TABLE + " ORDER BY " + FIELD_EXPIRES + " ASC LIMIT "
                            + toRemove + " )";
                    int totalBeforeClean = countEntries();
                    database.execSQL(trim);
                    // toRemove shrinks by the rows actually deleted, found by counting before and
                    // after the first pass. For example, if the first pass removes 600 of 1005,
                    // the second pass deletes the 405 rows with the earliest expiry, whatever
                    // their result.
                    toRemove = toRemove - (totalBeforeClean - countEntries());
                    if (toRemove > 0)
                    {
                        trim = "DELETE from " + RESULTS_TABLE + " WHERE " +
                                FIELD_ID + " IN (SELECT " + FIELD_ID + " from " +
                                RESULTS_TABLE + " ORDER BY " + FIELD_EXPIRES + " ASC LIMIT " +
                                toRemove + " )";
                        database.execSQL(trim);
                    }
                }
                catch (SQLException ignore) { }
                countEntries();
                countEntries();
            }
        }

        // The insert runs whether or not trimming happened. Infection name and extra are
        // codec-encoded first, and an existing row with the same key is replaced through the
        // unique constraint.
        ContentValues values = new ContentValues();
        values.put(FIELD_SHA, entry.key);
        values.put(FIELD_EXPIRES, entry.expires);
        values.put(FIELD_FSO_RESULT, entry.fsoResult);
        values.put(FIELD_INFECTED_NAME, codec.encode(entry.infectionName));
        values.put(FIELD_SOURCE, entry.source);
        values.put(FIELD_EXTRA, codec.encode(entry.extra));
        database.insert(RESULTS_TABLE, null, values);
    }

    /**
     * Returns null when the key is missing, when the row has expired, or when any step throws.
     * FIELD_EXPIRES is compared with System.currentTimeMillis(), so it holds an absolute time in
     * milliseconds.
     */
    public final ScanCacheEntry get(String key)
    {
        Cursor cursor = null;
        ScanCacheEntry entry = null;
        try
        {
            cursor = database.query(RESULTS_TABLE, new String []
                    { FIELD_SHA, FIELD_EXPIRES, FIELD_FSO_RESULT,
                    FIELD_INFECTED_NAME, FIELD_SOURCE, FIELD_EXTRA },
                    FIELD_SHA + "= ?", new String[]{key}, null, null, null, null);
            if (cursor != null)
            {
                cursor.moveToFirst();
                if (cursor.getCount() > 0)
                {
                    long expires = cursor.getLong(cursor.getColumnIndex(FIELD_EXPIRES));
                    // An expired row is deleted as it is read, so a later put() for that key is
                    // treated as a new entry.
                    if (expires > System.currentTimeMillis())
                    {
                        int res = cursor.getInt(cursor.getColumnIndex(FIELD_FSO_RESULT));
                        String name = codec.decode(cursor.getString(cursor.getColumnIndex(FIELD_INFECTED_NAME)));
                        int source = cursor.getInt(cursor.getColumnIndex(FIELD_SOURCE));
                        String extra = codec.decode(cursor.getString(cursor.getColumnIndex(FIELD_EXTRA)));
                        entry = new ScanCacheEntry(key, expires, res, name, source, extra);
                    }
                    else database.delete(RESULTS_TABLE, FIELD_SHA + " = ?", new String[] { key });
                }
            }
        }
        catch (Exception ignore) { }
        finally
        {
            if (cursor != null) cursor.close();
        }
        return entry;
    }

    /**
     * Returns 0 if the count query throws SQLiteException. put() then reads that as a table below
     * the cap.
     */
    private int countEntries()
    {
        int count = 0;
        try
        {
            count = (int)DatabaseUtils.queryNumEntries(database,RESULTS_TABLE);
        }
        catch (SQLiteException ignore) { }
        return count;
    }

    /**
     * Counts hits per key in the access table, storing the count in FIELD_FSO_RESULT. Null or
     * empty keys are ignored.
     */
    public final void recordHit(String key)
    {
        if (TextUtils.isEmpty(key)) return;
        // At 500 rows, expired hits are deleted first. If the table still holds 500, the 50 rows
        // with the earliest expiry are removed, a tenth of the cap.
        if (DatabaseUtils.queryNumEntries(database, ACCESS_TABLE) >= 500L)
        {
            //try to remove expired hits
            DatabaseUtils.queryNumEntries(database, ACCESS_TABLE);
            database.delete(ACCESS_TABLE, FIELD_EXPIRES + " < ? ",
                    new String[] { String.valueOf(System.currentTimeMillis()) });
            //if still full remove 1/10 of capacity
            if (DatabaseUtils.queryNumEntries(database, ACCESS_TABLE) >= 500L)
            {
                try { database.execSQL("DELETE from " + ACCESS_TABLE + " WHERE " + FIELD_ID + " IN (SELECT "
                        + FIELD_ID + " from " + ACCESS_TABLE + " ORDER BY " + FIELD_EXPIRES
                        + " ASC LIMIT " + 50 + " )");
                }
                catch (SQLException ignore) { }
            }
        }

        // getHitCount returns 0 for a missing key and for an expired one, whose row it deletes.
        // Either way a fresh row with count 1 is inserted.
        int timesUsed = getHitCount(key);
        String[] where = { key };
        ContentValues newValues = new ContentValues();
        newValues.put(FIELD_FSO_RESULT, timesUsed + 1);
        if (timesUsed == 0)
        {
            newValues.put(FIELD_SHA, key);
            // The expiry is set only on insert, to now plus 18,000,000 ms (five hours), and later
            // updates raise the count without extending it. Example: hits at 0h and 1h give a
            // count of 2 that expires at 5h. The next hit after 5h starts again at 1.
            newValues.put(FIELD_EXPIRES, System.currentTimeMillis() + 18000000L);
            database.insert(ACCESS_TABLE, null, newValues);
        }
        else database.update(ACCESS_TABLE, newValues, FIELD_SHA + " = ? ", where);
    }

    /**
     * Returns 0 for a missing or expired key and deletes the expired row. Unlike get(), this query
     * has no try/catch, so database errors reach the caller.
     */
    public final int getHitCount(String key)
    {
        int timesUsed = 0;
        Cursor cursor = database.query(ACCESS_TABLE,
                new String[] { FIELD_FSO_RESULT, FIELD_EXPIRES },
                FIELD_SHA + "= ?", new String[]{ key }, null, null, null, null);
        if (cursor != null) if (cursor.moveToFirst())
        {
            long expires = cursor.getLong(cursor.getColumnIndex(FIELD_EXPIRES));
            if (expires > System.currentTimeMillis())
            {
                timesUsed = cursor.getInt(cursor.getColumnIndex(FIELD_FSO_RESULT));
            }
            else database.delete(ACCESS_TABLE, FIELD_SHA + " = ?", new String[] { key });
        }
        if (cursor != null) cursor.close();
        return timesUsed;
    }

    /**
     * Reads every distinct pair of infection-name and extra values and passes both through
     * codec.decode. Any exception, whether from the query or from decoding, makes the result
     * false.
     */
    private boolean isTableReadable()
    {
        boolean accessible = true;
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(RESULTS_TABLE);
        try
        {
            String[] columns = new String[] { FIELD_INFECTED_NAME, FIELD_EXTRA };
            Cursor cursor = database.query(true, RESULTS_TABLE, columns, null, null, null, null, null, null);
            if (cursor != null)
            {
                if (cursor.moveToFirst()) do
                {
                    codec.decode(cursor.getString(cursor.getColumnIndex(FIELD_INFECTED_NAME)));
                    codec.decode(cursor.getString(cursor.getColumnIndex(FIELD_EXTRA)));
                } while (cursor.moveToNext());
                cursor.close();
            }
        }
        catch (Exception ignore)
        {
            accessible = false;
        }
        return accessible;
    }
}
