/*
 * Keeps per-app access policies, category policies, time limits, daily limits and usage figures in
 * a local SQLite database, where application names are stored only in the form
 * nameCodec.encryptString produces, so lookups by name encode the name first and reads of names
 * decode them. The inner DatabaseHelper creates the tables, migrates older schemas and fills the
 * application list from the packages the sync manager reports. The outer methods read and write
 * through queryFirst, insertRow, updateRows and deleteRows, which swallow SQLException and hand
 * back null, zero or empty results instead. Rows in the limit, category and usage tables are keyed
 * by the application list's ID, so getAppId must resolve a package before those tables can be
 * read. createDatabase has to run first, because the data methods all go through the
 * databaseHelper it assigns.
 */
package app.scan;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.scan.AppControlDatabase.AccessPolicy;

import com.telteno.applicationcontrol.InvalidParameterException;
import com.telteno.ms.dis.DisManager;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * One store over the application-control database; nameCodec and the table and column constants
 * are shared by the outer methods and the inner DatabaseHelper, which uses them during migration
 * and during the installed-app sync.
 */
@SuppressWarnings("deprecation")
final class ApplicationControlStore extends AbstractDbStore {
    /**
     * Table names are used both in queries and in createTables; renaming one would make
     * createTables build a new empty table under the new name, leaving existing rows behind unless
     * onUpgrade copies them.
     */
    static final String TABLE_APP_LIST = "application_list";
    static final String TABLE_CATEGORIES = "categories";
    static final String TABLE_APP_CATEGORIES = "app_categories";
    static final String TABLE_APP_TIME_LIMITS = "time_limits";
    static final String TABLE_APP_DAILY_LIMITS = "daily_limits";
    static final String TABLE_APP_USAGE = "app_usage";
    static final String TABLE_SETTINGS = "application_control_settings";
    static final String TABLE_PROFILE_APP_LIST = "profile_application_list";
    /**
     * COLUMN_ID is the autoincrement key of every table except the settings table, and the per-app
     * tables point back at the application list's COLUMN_ID through their COLUMN_C0.
     */
    static final String COLUMN_ID = "ID";
    /**
     * The generic columns carry different data per table: in the application and profile lists
     * COLUMN_C0 is the encoded package name and COLUMN_C1 the policy value, while in the per-app
     * tables COLUMN_C0 holds an application-list ID.
     */
    static final String COLUMN_C0 = "c0";
    static final String COLUMN_C1 = "c1";
    static final String COLUMN_C2 = "c2";
    static final String COLUMN_C3 = "c3";
    static final String COLUMN_C4 = "c4";

    /**
     * Lookups compare the encoded name with "=?", so a row written earlier is found only if
     * encryptString gives the same output for the same name each time.
     */
    final Cipher2 nameCodec = DeviceCipher.getInstance(MobileSecurityApplication.getAppContext());
    /**
     * A concurrent queue lets notifyListeners iterate while other threads add or remove listeners,
     * without a ConcurrentModificationException.
     */
    final Collection<BooleanCallback> listeners = new ConcurrentLinkedQueue<>();

    @Override
    public final void createDatabase() {
        // SQLiteOpenHelper does not open the file here; creation or upgrade happens on the first
        // getReadableDatabase or getWritableDatabase call.
        databaseHelper = new DatabaseHelper(MobileSecurityApplication.getAppContext(), "ApplicationControlSettings.db");
    }

    /**
     * Empties the per-app and policy tables in one transaction, deleting the tables that reference
     * the application list before the list itself; the settings table is left untouched.
     */
    public final void clearAllTables() {
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        try {
            db.beginTransaction();

            db.delete(TABLE_APP_USAGE, null, null);
            db.delete(TABLE_APP_TIME_LIMITS, null, null);
            db.delete(TABLE_APP_DAILY_LIMITS, null, null);
            db.delete(TABLE_APP_CATEGORIES, null, null);
            db.delete(TABLE_APP_LIST, null, null);
            db.delete(TABLE_CATEGORIES, null, null);
            db.delete(TABLE_PROFILE_APP_LIST, null, null);

            // Without this mark endTransaction rolls back, so an SQLException from any delete
            // undoes all of them rather than leaving the tables half cleared.
            db.setTransactionSuccessful();
        } catch (final SQLException ingore) {
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Counts application-list rows whose COLUMN_C1 equals the policy value; for AllowAlways it
     * subtracts the size of the sync manager's allowed-package set, so 12 matching rows with 4
     * allowed packages gives 8. A query failure yields 0.
     */
    final int countAppsWithPolicy(final AccessPolicy policy) {
        try {
            long count = DatabaseUtils.queryNumEntries(databaseHelper.getReadableDatabase(), TABLE_APP_LIST,
                    COLUMN_C1 + "=?", new String[]{Integer.toString(policy.value)});

            if (policy == AccessPolicy.AllowAlways)
                count -= ProtectionManager.getInstance().getSyncManager().getAllowedPackages().size();

            return (int) count;
        } catch (final SQLException ignore) {
            return 0;
        }
    }

    /**
     * Returns the stored policy for a package, or BasedOnCategory when the application list has no
     * row for it.
     */
    final AccessPolicy getPolicy(final String pkg) {
        final Cursor c = queryApplicationList(COLUMN_C0, nameCodec.encryptString(pkg));
        AccessPolicy result = AccessPolicy.BasedOnCategory;
        if (c != null)
            try {
                result = AccessPolicy.fromValue(c.getInt(c.getColumnIndex(COLUMN_C1)));
            } finally {
                c.close();
            }
        else if (c == null) {
            // Persisting the default means the next call for the same package reads the stored row
            // instead of inserting again, and listeners hear of the new row at once.
            setPolicy(pkg, result);
            notifyListeners(true);
        }

        return result;
    }

    /**
     * Upserts one package's policy: if any row has the encoded name, every such row is updated,
     * otherwise one row is inserted. A null package name is ignored; policy must not be null
     * because its value is read.
     */
    final void setPolicy(final String packageName, final AccessPolicy policy) {
        if (packageName != null) {
            final String encryptedName = nameCodec.encryptString(packageName);
            Cursor c = null;
            try {
                final ContentValues cv = new ContentValues();
                cv.put(COLUMN_C0, encryptedName);
                cv.put(COLUMN_C1, policy.value);

                // The cursor is only used to learn whether a row exists; it is closed in the
                // finally block whichever branch runs.
                c = queryApplicationList(COLUMN_C0, encryptedName);
                if (c != null) {
                    updateRows(TABLE_APP_LIST, COLUMN_C0 + "=?", new String[]{encryptedName}, cv);
                } else {
                    insertRow(TABLE_APP_LIST, cv);
                }
            } finally {
                if (c != null)
                    c.close();
            }
        }
    }

    /**
     * First fills the application list if it is empty (no force flags), then writes a policy for
     * each package from getInstalledPackages, taking it from the map or falling back to defaults;
     * with map {a→AllowWithTimeLimits}, defaults AllowAlways and installed a and b, a gets
     * AllowWithTimeLimits and b AllowAlways. Listeners are notified once at the end, not per
     * package.
     */
    final void applyPolicyToInstalledApps(final Map<String, AccessPolicy> policies,
                                          final AccessPolicy defaults) {
        ((DatabaseHelper) databaseHelper).syncInstalledApps(databaseHelper.getWritableDatabase(), false, false);
        for (final PackageInfo packageInfo : ProtectionManager.getInstance().getSyncManager().getInstalledPackages()) {
            final String pkg = packageInfo.packageName;
            setPolicy(pkg, policies.containsKey(pkg) ? policies.get(pkg) : defaults);
        }

        notifyListeners(true);
    }

    /**
     * Replaces the whole profile list with the given map inside one transaction; an empty map
     * leaves the profile table empty.
     */
    final void savePolicies(final Map<String, AccessPolicy> policies) {
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        try {
            db.beginTransaction();

            db.delete(ApplicationControlStore.TABLE_PROFILE_APP_LIST, null, null);

            final ContentValues cv = new ContentValues();
            for (final Map.Entry<String, AccessPolicy> x : policies.entrySet()) {
                // The same ContentValues is reused for each entry, so it is cleared to drop the
                // previous entry's values.
                cv.clear();
                cv.put(ApplicationControlStore.COLUMN_C0, nameCodec.encryptString(x.getKey()));
                cv.put(ApplicationControlStore.COLUMN_C1, x.getValue().value);
                // insertRow catches SQLException itself, so a failing insert does not reach the
                // catch below and the transaction still commits the rows that did go in.
                insertRow(ApplicationControlStore.TABLE_PROFILE_APP_LIST, cv);
            }

            db.setTransactionSuccessful();
        } catch (final SQLException ingore) {
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Reads a package's policy from the profile list rather than the application list; null means
     * the profile has no entry, which syncInstalledApps uses to pick its own default.
     */
    final AccessPolicy loadPolicy(final String packageName) {
        final String encryptedName = nameCodec.encryptString(packageName);

        AccessPolicy result = null;
        final Cursor cursor = queryFirst(ApplicationControlStore.TABLE_PROFILE_APP_LIST, COLUMN_C0 + "=?",
                new String[]{encryptedName}, null);
        if (cursor != null) {
            try {
                result = AccessPolicy.fromValue(cursor.getInt(cursor.getColumnIndex(COLUMN_C1)));
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Matches the category code as a string against COLUMN_C0 of the categories table and falls
     * back to BasedOnCategory when no row exists.
     */
    final AccessPolicy getCategoryPolicy(final AppCategory category) {
        final Cursor c = queryFirst(TABLE_CATEGORIES, COLUMN_C0 + "=?", new String[]{String.valueOf(category.code)},
                null);
        AccessPolicy result = AccessPolicy.BasedOnCategory;
        if (c != null)
            try {
                result = AccessPolicy.fromValue(c.getInt(c.getColumnIndex(COLUMN_C1)));
            } finally {
                c.close();
            }

        return result;
    }

    /**
     * id -1 is the value getAppId returns for an unknown package and yields an empty set without
     * querying.
     */
    final Set<AppCategory> getCategories(final int id) {
        final Set<AppCategory> result = new HashSet<>();
        if (id != -1) {
            final Cursor c = queryFirst(TABLE_APP_CATEGORIES, COLUMN_C0 + "=?", new String[]{String.valueOf(id)}, null);
            if (c != null) {
                try {
                    final int idx = c.getColumnIndex(COLUMN_C1);
                    // queryFirst has already moved to the first row, so a do-while reads it before
                    // advancing; repeated category codes collapse into one set entry.
                    do {
                        result.add(AppCategory.fromCode(c.getInt(idx)));
                    } while (c.moveToNext());
                } finally {
                    c.close();
                }
            }
        }

        return result;
    }

    /**
     * Returns the ID of the first application-list row with the encoded name, or -1 when there is
     * none or the query fails.
     */
    final int getAppId(final String packageName) {
        final Cursor result = queryApplicationList(COLUMN_C0, nameCodec.encryptString(packageName));
        int value = -1;
        if (result != null) {
            try {
                value = result.getInt(result.getColumnIndex(COLUMN_ID));
            } finally {
                result.close();
            }
        }

        return value;
    }

    /**
     * Builds one TimeLimit per row for the app ID, using COLUMN_C1 as start and COLUMN_C2 as end;
     * no rows give an empty list.
     */
    private ArrayList<TimeLimit> getTimeLimits(final int id) {
        ArrayList<TimeLimit> result = null;
        final String[] selectionArgs = {String.valueOf(id)};
        final ArrayList<TimeLimit> timeLimits = new ArrayList<>();
        final Cursor result2 = queryFirst(
                TABLE_APP_TIME_LIMITS,
                COLUMN_C0 + "=?",
                selectionArgs,
                null);
        if (result2 != null) {
            try {
                final int columnStartTime = result2.getColumnIndex(COLUMN_C1);
                final int columnEndTime = result2.getColumnIndex(COLUMN_C2);
                do {
                    timeLimits.add(new TimeLimit(result2.getInt(columnStartTime), result2.getInt(columnEndTime)));
                } while (result2.moveToNext());
            } catch (final InvalidParameterException ignore) {
                // result is still null here, so one row the TimeLimit constructor rejects makes
                // the whole method return null rather than a partial list.
                return result;
            } finally {
                result2.close();
            }
        }

        result = timeLimits;
        return result;
    }

    /**
     * Combines the app's time limits, daily limit, daily-limit flag and the sync manager's
     * AD_HOC_TIME setting into one schedule; returns null when the TimeLimitSchedule constructor
     * rejects these values. The two daily-limit helpers each query the same table row separately.
     */
    public final TimeLimitSchedule getAppSummary(final int id) {
        TimeLimitSchedule result = null;
        final ArrayList<TimeLimit> timeLimits = getTimeLimits(id);
        final boolean dailyLimitEnabled = hasDailyLimit(id);
        final int dailyLimit = getDailyLimit(id);
        try {
            result = new TimeLimitSchedule(
                    id,
                    timeLimits,
                    dailyLimit,
                    dailyLimitEnabled,
                    ProtectionManager.getInstance().getSyncManager().getSettingInt(SettingKey.AD_HOC_TIME));
        } catch (final InvalidParameterException ignore) {
        }

        return result;
    }

    private int getDailyLimit(final int id) {
        final String[] selectionArgs = {String.valueOf(id)};
        // Default when the app has no daily-limit row: 24*60*60*1000 = 86,400,000, the number of
        // milliseconds in 24 hours.
        int result2 = 24 * 60 * 60 * 1000;
        final Cursor result = queryFirst(
                ApplicationControlStore.TABLE_APP_DAILY_LIMITS,
                COLUMN_C0 + "=?",
                selectionArgs,
                null);
        if (result != null) {
            try {
                result2 = result.getInt(result.getColumnIndex(ApplicationControlStore.COLUMN_C1));
            } finally {
                result.close();
            }
        }

        return result2;
    }

    /**
     * The flag is read from COLUMN_C2 of the same daily-limits row that getDailyLimit reads
     * COLUMN_C1 from; no row means false.
     */
    private boolean hasDailyLimit(final int appId) {
        final String[] selectionArgs = {String.valueOf(appId)};
        int hasDailyLimit = 0;
        final Cursor result = queryFirst(
                ApplicationControlStore.TABLE_APP_DAILY_LIMITS,
                COLUMN_C0 + "=?",
                selectionArgs,
                null);
        if (result != null) {
            try {
                hasDailyLimit = result.getInt(result.getColumnIndex(ApplicationControlStore.COLUMN_C2));
            } finally {
                result.close();
            }
        }

        return hasDailyLimit != 0;
    }

    /**
     * Resolves the package to its application-list ID and returns COLUMN_C1 of its usage row; an
     * unknown package or a missing usage row gives 0.
     */
    final int getAppUsage(final String packageName) {
        final int packageId = getAppId(packageName);
        int usage = 0;
        if (packageId != -1) {
            final Cursor result = queryFirst(TABLE_APP_USAGE, COLUMN_C0 + "=?",
                    new String[]{String.valueOf(packageId)}, null);
            if (result != null) {
                try {
                    usage = result.getInt(result.getColumnIndex(COLUMN_C1));
                } finally {
                    result.close();
                }
            }
        }
        return usage;
    }

    /**
     * Sums COLUMN_C1 over every usage row, including rows for any app ID; an aggregate over zero
     * rows still returns one row, so moveToFirst succeeds on an empty table. A query failure
     * leaves 0.
     */
    final int getTotalUsage() {
        Cursor result = null;
        int sum = 0;
        try {
            result = databaseHelper.getReadableDatabase().rawQuery(
                    String.format("SELECT SUM(%s) FROM %s", ApplicationControlStore.COLUMN_C1,
                            ApplicationControlStore.TABLE_APP_USAGE),
                    null);

            if (result != null && result.moveToFirst()) {
                sum = result.getInt(0);
            }
        } catch (final SQLException ignore) {
        } finally {
            if (result != null) {
                result.close();
            }
        }

        return sum;
    }

    /**
     * Thin wrapper so callers outside the helper can trigger the installed-app sync with its force
     * flags.
     */
    final boolean syncApplicationList(final boolean force, final boolean forceOverwrite) {
        return ((DatabaseHelper) databaseHelper).syncInstalledApps(databaseHelper.getWritableDatabase(), force, forceOverwrite);
    }

    /**
     * COLUMN_C2 of the usage row is turned into a Date through Date(long), which takes
     * milliseconds since the epoch; an unknown package or missing row gives null.
     */
    final Date getLastUsed(final String packageName) {
        final int appId = getAppId(packageName);
        Date date = null;
        if (appId != -1) {
            final Cursor result = queryFirst(TABLE_APP_USAGE, COLUMN_C0 + "=?", new String[]{String.valueOf(appId)},
                    null);
            if (result != null) {
                try {
                    date = new Date(result.getLong(result.getColumnIndex(COLUMN_C2)));
                } finally {
                    result.close();
                }
            }
        }

        return date;
    }

    /**
     * column goes straight into the SQL text and only value is bound, so callers pass one of the
     * column constants here.
     */
    final Cursor queryApplicationList(final String column, final String value) {
        return queryFirst(TABLE_APP_LIST, column + "=?", new String[]{value}, null);
    }

    // Returns a cursor positioned on the first row, or null when there are no rows
    final Cursor queryFirst(final String table,
                            final String selection,
                            final String[] selectionArgs,
                            final String sortOrder) {
        Cursor result = null;
        try {
            result = databaseHelper.getReadableDatabase().query(table, null, selection, selectionArgs, null, null,
                    sortOrder);
            // Closing here saves callers from closing an empty cursor; a non-null result is owned
            // by the caller, who must close it.
            if (!result.moveToFirst()) {
                result.close();
                result = null;
            }
        } catch (final SQLException ignore) {
            // A failed query looks the same to callers as a query with no rows.
            result = null;
        }
        return result;
    }

    /**
     * Returns the number of rows changed, or 0 when the update throws.
     */
    final int updateRows(final String tableName,
                         final String whereClause,
                         final String[] whereArgs,
                         final ContentValues contentValues) {
        int result = 0;
        try {
            result = databaseHelper.getWritableDatabase().update(tableName, contentValues, whereClause, whereArgs);
        } catch (final SQLException ignore) {
        }

        return result;
    }

    /**
     * SQLiteDatabase.insert reports its own errors as -1; 0 comes back only when an SQLException
     * escapes it.
     */
    final long insertRow(final String tableName, final ContentValues contentValues) {
        long result = 0;
        try {
            result = databaseHelper.getWritableDatabase().insert(tableName, null, contentValues);
        } catch (final SQLException ingore) {
        }
        return result;
    }

    /**
     * Returns the number of rows deleted, or 0 when the delete throws; syncInstalledApps relies on
     * this count.
     */
    final int deleteRows(final String tableName, final String whereClause,
                         final String[] whereArgs) {
        int result = 0;
        try {
            result = databaseHelper.getWritableDatabase().delete(tableName, whereClause, whereArgs);
        } catch (final SQLException ignore) {
        }
        return result;
    }

    /**
     * Returns decoded package names of the application-list rows matching selection; arguments
     * compared with COLUMN_C0 must already be encoded, since the stored names are. A query failure
     * returns what was read so far.
     */
    final ArrayList<String> getPackageNames(final String selection, final String[] selectionArgs) {
        Cursor c = null;
        final ArrayList<String> result = new ArrayList<>();
        try {
            c = databaseHelper.getReadableDatabase().query(
                    TABLE_APP_LIST,
                    new String[]{COLUMN_C0},
                    selection,
                    selectionArgs,
                    null,
                    null,
                    null);
            // The flag starts as the result of moveToFirst, so an empty result adds nothing, and
            // each pass advances with moveToNext.
            for (boolean moveToFirst = c.moveToFirst(); moveToFirst; moveToFirst = c.moveToNext()) {
                result.add(nameCodec.decryptString(c.getString(0)));
            }
        } catch (final SQLException ignore) {
        } finally {
            if (c != null)
                c.close();
        }
        return result;
    }

    /**
     * Describes the legacy settings-table columns; the first value is what the oldest migration
     * path passes as a column-mapping key, beside the legacy names application_name and
     * is_access_allowed, and the second is the column in the current settings table.
     */
    @Deprecated
    enum SettingColumn {
        ROW_ID("row_id", "row_id"),
        APPLICATION_CONTROL_ENABLED("application_control_enabled", COLUMN_C0),
        TIME_LIMITS_ENABLED(COLUMN_C1, COLUMN_C1),
        FORCE_REFRESH_APPS(COLUMN_C2, COLUMN_C2),
        AD_HOC_TIME(COLUMN_C3, COLUMN_C3),
        MALFUNCTION_STATUS(COLUMN_C4, COLUMN_C4);

        /**
         * The constructor takes name first and column second, the reverse of the declaration order
         * on this line.
         */
        private final String column, name;

        private SettingColumn(final String name, final String column) {
            this.name = name;
            this.column = column;
        }
    }

    /**
     * Non-static inner class so that migration and sync can reach nameCodec, loadPolicy and
     * deleteRows of the enclosing store.
     */
    final class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(final Context context, final String name) {
            // Schema version given to SQLiteOpenHelper; a file stored under a lower number is
            // passed through onUpgrade with that number as oldVersion.
            super(context, name, null, 17000002);
        }

        @Override
        public final void onCreate(final SQLiteDatabase db) {
            // Tables are created before the callback runs, so a callback can already write to
            // them.
            createTables(db);

            if (callback != null) {
                callback.onDatabaseCreated(db);
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            // Stays null unless the daily-limits table is renamed below; the later copy and drop
            // steps test it to decide whether to run.
            String dailyLimitsBackup = null;

            // The oldest layouts still carry an extra table that the current schema no longer
            // creates.
            if (oldVersion < 8000000)
                db.execSQL("DROP TABLE application_log");

            // Renaming frees the table names so createTables can build them with the current
            // schema; tables that are not renamed keep their data, because CREATE TABLE IF NOT
            // EXISTS skips them.
            db.execSQL("ALTER TABLE " + TABLE_APP_LIST + " RENAME TO " + TABLE_APP_LIST + "_backup");
            db.execSQL("ALTER TABLE " + TABLE_SETTINGS + " RENAME TO " + TABLE_SETTINGS + "_backup");
            // Only versions strictly between these two bounds have their daily-limits table
            // rebuilt; outside that range it is kept as it is.
            if (oldVersion > 15100000 && oldVersion < 17000000) {
                dailyLimitsBackup = (TABLE_APP_DAILY_LIMITS + "_backup");
                db.execSQL("ALTER TABLE " + TABLE_APP_DAILY_LIMITS + " RENAME TO " + dailyLimitsBackup);
            }

            createTables(db);

            // The oldest layout stored plain names under old column names; the mapping renames
            // them, and listing COLUMN_C0 as encrypted makes the copy encode names with nameCodec.
            if (oldVersion < 9000000) {
                final Set<String> encrypted = new HashSet<>();
                final Map<String, String> columnMapping = new HashMap<>();
                columnMapping.put("application_name", COLUMN_C0);
                columnMapping.put("is_access_allowed", COLUMN_C1);
                encrypted.add(COLUMN_C0);

                DbUtils.copyTable(db, TABLE_APP_LIST + "_backup", TABLE_APP_LIST, columnMapping, nameCodec,
                        encrypted);

                columnMapping.clear();
                columnMapping.put(SettingColumn.ROW_ID.name, SettingColumn.ROW_ID.column);
                columnMapping.put(SettingColumn.APPLICATION_CONTROL_ENABLED.name,
                        SettingColumn.APPLICATION_CONTROL_ENABLED.column);
                DbUtils.copyTable(db, TABLE_SETTINGS + "_backup", TABLE_SETTINGS, columnMapping, null, null);
            } else {
                DbUtils.copyTable(db, TABLE_APP_LIST + "_backup", TABLE_APP_LIST, null, null, null);
                DbUtils.copyTable(db, TABLE_SETTINGS + "_backup", TABLE_SETTINGS, null, null, null);

                // TIME_LIMITS_ENABLED is set on every settings row from whether any backed-up app
                // had the AllowWithTimeLimits policy.
                if (oldVersion < 15200000) {
                    final ContentValues cv = new ContentValues();
                    cv.put(SettingColumn.TIME_LIMITS_ENABLED.column, ApplicationControlStore.hasAppsWithTimeLimits
                            (db, TABLE_APP_LIST + "_backup"));
                    db.update(TABLE_SETTINGS, cv, null, null);
                }

                // Restores the daily limits and then sets COLUMN_C2 of every row to one shared
                // flag, true when any backed-up app had the AllowWithTimeLimits policy.
                if (oldVersion < 17000000 && dailyLimitsBackup != null) {
                    DbUtils.copyTable(db, dailyLimitsBackup, TABLE_APP_DAILY_LIMITS, null, null, null);
                    final ContentValues cv = new ContentValues();
                    cv.put(ApplicationControlStore.COLUMN_C2, ApplicationControlStore.hasAppsWithTimeLimits
                            (db, TABLE_APP_LIST + "_backup"));
                    db.update(TABLE_APP_DAILY_LIMITS, cv, null, null);
                }

                if (oldVersion < 17000001) {
                    // Every time-limit row is removed when each one spans COLUMN_C1 = 0 to
                    // COLUMN_C2 = 86,400; one differing row keeps them all.
                    if (hasOnlyDefaultTimeLimits(db)) {
                        db.delete(TABLE_APP_TIME_LIMITS, null, null);
                    }
                }
            }

            // For older files the single settings row is moved into the sync manager's settings
            // and the table is emptied, and BLOCK_NEW_APPS is carried over from the
            // ApplicationSettings key.
            if (oldVersion < 17000002) {
                final Cursor old = db.query(TABLE_SETTINGS, null, null, null, null, null, null);
                final AppControlDatabase newSettings = ProtectionManager.getInstance().getSyncManager();

                if (old != null)
                    try {
                        old.moveToFirst();
                        final boolean appControlEnabled = (old.getInt(
                                old.getColumnIndex(SettingColumn.APPLICATION_CONTROL_ENABLED.column)) != 0);
                        final boolean timeLimitsEnabled = (old.getInt(
                                old.getColumnIndex(SettingColumn.TIME_LIMITS_ENABLED.column)) != 0);
                        final boolean forceRefresh = (old.getInt(
                                old.getColumnIndex(SettingColumn.FORCE_REFRESH_APPS.column)) != 0);
                        final int adHocTime = old.getInt(old.getColumnIndex(SettingColumn.AD_HOC_TIME.column));
                        final boolean malfunctionStatus = (old.getInt(
                                old.getColumnIndex(SettingColumn.MALFUNCTION_STATUS.column)) != 0);

                        // move the old settings row into the new settings store
                        newSettings.setSetting(SettingKey.APPLICATION_CONTROL_ENABLED, appControlEnabled);
                        newSettings.setSetting(SettingKey.TIME_LIMITS_ENABLED, timeLimitsEnabled);
                        newSettings.setSetting(SettingKey.FORCE_REFRESH_APPS, forceRefresh);
                        newSettings.setSettingInt(SettingKey.AD_HOC_TIME, adHocTime);
                        newSettings.setSetting(SettingKey.MALFUNCTION_STATUS, malfunctionStatus);
                    } finally {
                        old.close();
                    }

                db.delete(TABLE_SETTINGS, null, null);

                ProtectionManager.getInstance().getSyncManager().setSetting(SettingKey.BLOCK_NEW_APPS,
                        ApplicationSettings.getInstance()
                        .getBoolean(ApplicationSettings.Key.DEPRECATED_BLOCK_NEW_APPS));
            }

            // Backups are dropped only after every copy above has read from them.
            DbUtils.dropTable(db, TABLE_APP_LIST + "_backup");
            DbUtils.dropTable(db, TABLE_SETTINGS + "_backup");
            if (dailyLimitsBackup != null)
                DbUtils.dropTable(db, dailyLimitsBackup);

            if (callback != null) {
                callback.onDatabaseUpgraded(db);
            }
        }

        /**
         * CREATE TABLE IF NOT EXISTS lets onUpgrade call this after renaming only some tables:
         * tables left in place are skipped and renamed ones are recreated empty.
         */
        private static void createTables(final SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " +
                    TABLE_APP_LIST + " (" +
                    COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    COLUMN_C0 + " TEXT," +
                    COLUMN_C1 + " INTEGER NOT NULL);");
            db.execSQL("CREATE TABLE IF NOT EXISTS " +
                    TABLE_CATEGORIES + " (" +
                    COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    COLUMN_C0 + " TEXT," +
                    COLUMN_C1 + " INTEGER NOT NULL);");
            db.execSQL("CREATE TABLE IF NOT EXISTS " +
                    TABLE_APP_TIME_LIMITS + " (" +
                    COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    COLUMN_C0 + " INTEGER NOT NULL," +
                    COLUMN_C1 + " INTEGER NOT NULL," +
                    COLUMN_C2 + " INTEGER NOT NULL);");
            db.execSQL("CREATE TABLE IF NOT EXISTS " +
                    TABLE_APP_DAILY_LIMITS + " (" +
                    COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    COLUMN_C0 + " INTEGER NOT NULL," +
                    COLUMN_C1 + " INTEGER NOT NULL," +
                    COLUMN_C2 + " INTEGER);");
            // SQLite enforces these references only when foreign-key support is turned on for the
            // connection; clearAllTables deletes the referencing tables first either way.
            final String appListForeignKey =
                    String.format("FOREIGN KEY(%s) REFERENCES %s(%s)", COLUMN_C0, TABLE_APP_LIST, COLUMN_ID);
            db.execSQL("CREATE TABLE IF NOT EXISTS " +
                    TABLE_APP_CATEGORIES + " (" +
                    COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    COLUMN_C0 + " INTEGER NOT NULL," +
                    COLUMN_C1 + " INTEGER NOT NULL," +
                    appListForeignKey + ");");
            final String appUsageForeignKey =
                    String.format("FOREIGN KEY(%s) REFERENCES %s(%s)", COLUMN_C0, TABLE_APP_LIST, COLUMN_ID);
            db.execSQL("CREATE TABLE IF NOT EXISTS " +
                    TABLE_APP_USAGE + " (" +
                    COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    COLUMN_C0 + " INTEGER NOT NULL," +
                    COLUMN_C1 + " INTEGER," +
                    COLUMN_C2 + " INTEGER," +
                    appUsageForeignKey + ");");
            // The settings table uses an explicit row_id key rather than COLUMN_ID; its columns
            // come from SettingColumn so migration reads the same names.
            db.execSQL("CREATE TABLE IF NOT EXISTS " +
                    TABLE_SETTINGS + " (" +
                    SettingColumn.ROW_ID.column + " INTEGER PRIMARY KEY," +
                    SettingColumn.APPLICATION_CONTROL_ENABLED.column + " INTEGER NOT NULL," +
                    SettingColumn.TIME_LIMITS_ENABLED.column + " INTEGER, " +
                    SettingColumn.FORCE_REFRESH_APPS.column + " INTEGER NOT NULL DEFAULT 0, " +
                    SettingColumn.AD_HOC_TIME.column + " INTEGER NOT NULL DEFAULT 0, " +
                    SettingColumn.MALFUNCTION_STATUS.column + " INTEGER NOT NULL DEFAULT 0);");
            db.execSQL("CREATE TABLE IF NOT EXISTS " +
                    TABLE_PROFILE_APP_LIST + " (" +
                    COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    COLUMN_C0 + " TEXT," +
                    COLUMN_C1 + " INTEGER NOT NULL);");
        }

        /**
         * Does nothing and reports true when the application list already has rows and both flags
         * are false. Otherwise, in one transaction, it adds a row for each package in
         * getAllPackages that has none. With forceOverwrite it first deletes the rows of packages
         * in getAllowedPackages and inserts nothing for them. Returns false only when an
         * SQLException is thrown inside the transaction.
         */
        @SuppressWarnings("deprecation")
        final boolean syncInstalledApps(final SQLiteDatabase db,
                                        final boolean force,
                                        final boolean forceOverwrite) {
            boolean success = true;
            boolean hasEntries = false;

            final Cursor ret = db.query(TABLE_APP_LIST, new String[]{"COUNT(*)"}, null, null, null, null, null);
            if (ret != null) {
                try {
                    // check whether the application list already has entries
                    hasEntries = ret.moveToFirst() && ret.getInt(0) > 0;
                } finally {
                    ret.close();
                }
            }

            if (hasEntries && !force && !forceOverwrite) {
                return success;
            }

            final AppControlDatabase syncManager = ProtectionManager.getInstance().getSyncManager();

            db.beginTransaction();
            try {
                Map<String, AccessPolicy> policies = new HashMap<>();

                // When this flag is set, each package from getInstalledPackages gets its
                // profile-list policy, or AllowWithTimeLimits if the profile has none; packages
                // outside that list, or every package when the flag is false, fall back to
                // AllowAlways below.
                if (ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)) {
                    AccessPolicy policy;
                    for (final PackageInfo x : syncManager.getInstalledPackages()) {
                        policy = loadPolicy(x.packageName);
                        if (policy == null) {
                            policy = AccessPolicy.AllowWithTimeLimits;
                        }
                        policies.put(x.packageName, policy);
                    }
                }

                Set<String> timeLimited = new HashSet<>();

                if (forceOverwrite) {
                    timeLimited = syncManager.getAllowedPackages();
                }

                final Set<String> installedPackages = syncManager.getAllPackages();

                final ContentValues cv = new ContentValues();
                for (final String s : installedPackages) {
                    final String encryptedName = nameCodec.encryptString(s);
                    // Deleting and skipping these packages leaves them with no application-list
                    // row, so countAppsWithPolicy and getPolicy treat them as absent.
                    if (forceOverwrite && timeLimited.contains(s)) {
                        final String[] whereArgs = {encryptedName};
                        final int result = deleteRows(TABLE_APP_LIST, COLUMN_C0 + "=?", whereArgs);
                        // A count of exactly 1 means one stored row was removed for this name;
                        // only then, and with consent recorded, is the removal reported through
                        // DisManager as the AppInfo.hashPackageName value of the package.
                        if (result == 1 && syncManager.getBooleanSetting(SettingKey.HAS_APP_CONTROL_CONSENT)) {
                            DisManager.init();
                            if (DisManager.isConnected()) {
                                final ArrayList<String> removed = new ArrayList<>();
                                removed.add(AppInfo.hashPackageName(s));
                                DisManager.sync(null, removed, null);
                            }
                        }
                        continue;
                    }
                    // hasEntries was computed before the transaction began, so on a first fill no
                    // per-package existence query runs.
                    if (hasEntries) {
                        final Cursor old =
                                db.query(TABLE_APP_LIST, null, COLUMN_C0 + "=?", new String[]{encryptedName}, null,
                                        null, null);
                        try {
                            if (old != null && old.moveToFirst())
                                continue;
                        } finally {
                            if (old != null) {
                                old.close();
                            }
                        }
                    }

                    cv.clear();
                    cv.put(COLUMN_C0, encryptedName);
                    if (policies.containsKey(s)) {
                        final AccessPolicy p = policies.get(s);
                        cv.put(COLUMN_C1, p.value); // store policy
                    } else {
                        cv.put(COLUMN_C1, AccessPolicy.AllowAlways.value); // default policy is allowed
                    }
                    // db.insert reports failures by returning -1 rather than throwing, so a failed
                    // insert does not turn success to false.
                    db.insert(TABLE_APP_LIST, null, cv);
                }

                db.setTransactionSuccessful();
            } catch (final SQLException e) {
                success = false;
            } finally {
                db.endTransaction();
            }

            return success;
        }

        /**
         * Returns false for an empty table and true only when every row has start 0 and end
         * 86,400; with rows (0, 86,400) and (0, 3,600), the second breaks the loop and the result
         * is false.
         */
        private static boolean hasOnlyDefaultTimeLimits(final SQLiteDatabase db) {
            boolean hasOnlyDefaultTimeLimits = false;
            final Cursor c = db.query(TABLE_APP_TIME_LIMITS,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        hasOnlyDefaultTimeLimits = true;
                        final int startTimeColumn = c.getColumnIndex(COLUMN_C1);
                        final int stopTimeColumn = c.getColumnIndex(COLUMN_C2);
                        do {
                            if (c.getInt(startTimeColumn) != 0) {
                                hasOnlyDefaultTimeLimits = false;
                                break;
                            }
                            if (c.getInt(stopTimeColumn) != 24 * 60 * 60) {
                                hasOnlyDefaultTimeLimits = false;
                                break;
                            }
                        } while (c.moveToNext());
                    }
                } finally {
                    c.close();
                }
            }

            return hasOnlyDefaultTimeLimits;
        }
    }

    /**
     * True when at least one row in the named table has the AllowWithTimeLimits value in
     * COLUMN_C1, false when none does or the query throws; the table name is a parameter so
     * onUpgrade can pass a backup table.
     */
    static boolean hasAppsWithTimeLimits(final SQLiteDatabase db, final String table) {
        final String[] columns = new String[]{COLUMN_C0};
        final String selection = COLUMN_C1 + "=?";
        final String[] selectionArgs = {
                Integer.toString(AccessPolicy.AllowWithTimeLimits.value),
        };
        Cursor c = null;
        boolean hasAppsWithTimeLimits = false;

        try {
            c = db.query(table, columns, selection, selectionArgs, null, null, null);
            hasAppsWithTimeLimits = c.moveToFirst();
        } catch (final SQLException ignore) {
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return hasAppsWithTimeLimits;
    }

    /**
     * Calls each listener synchronously on the caller's thread, in queue order; getPolicy and
     * applyPolicyToInstalledApps both pass true.
     */
    final void notifyListeners(final boolean success) {
        for (final BooleanCallback listener : listeners) {
            listener.onResult(success);
        }
    }
}
