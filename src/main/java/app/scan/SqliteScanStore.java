/*
 * Persists scan runs in table t1, infections in t2 and tracked apps in t3 through a DbHelper.
 * After a write succeeds it notifies content observers on a per-table Uri. The delete-named
 * methods mostly mark t2 rows with c6 = 1 and reset c7 to 0 instead of removing them, and the
 * readers keep only rows with c6 = 0. The scan id returned by insert is later carried in
 * ScanTask2.timeout: save uses it as the t1 _id, and markDeleted compares it with the t2 column c1
 * that upsertInfection fills. One shared instance is built by getInstance, and building it already
 * purges infections of uninstalled apps.
 */
package app.scan;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.telteno.ufo.Infection;

import java.util.ArrayList;
import java.util.List;

public final class SqliteScanStore implements ScanStore {
    /**
     * Columns returned by queryByName and queryExcluding, in this order.
     */
    private static final String[] projection = {"c2", "c8", "c3"};
    private static volatile SqliteScanStore instance;
    public final Uri contentUri;
    public final DbHelper helper;
    private final Uri infectionUri;
    private final Object lock = new Object();
    /**
     * Row count of t1 at which insert prunes; with 10000 each pruning pass removes 1000 rows.
     */
    private long maxRows = 10000L;
    private final Uri packageUri;

    private final Context context;

    /**
     * Key of the stored id of the job being run; -1 when no job is running.
     */
    public final String activeJobKey = "active_job_id";

    private SqliteScanStore(Context context, DbHelper helper) {
        this.context = context;
        this.helper = helper;
        contentUri = AuthorityUris.getContentUri(context);
        infectionUri = AuthorityUris.getInfectionUri(context);
        packageUri = AuthorityUris.getPackageUri(context);
        // Runs PackageManager lookups and database writes during construction, on whichever thread
        // first calls getInstance.
        purgeUninstalled();
    }

    /**
     * Stores a long value under the given key in the store's private preferences.
     */
    public final void putLong(String key, long value) {
        context.getSharedPreferences("scan_store", Context.MODE_PRIVATE).edit().putLong(key, value).apply();
    }

    /**
     * The Context of the first caller is kept for the life of the instance; contexts passed on
     * later calls are ignored.
     */
    public static synchronized SqliteScanStore getInstance(Context context) {
        if (instance == null) {
            DbHelper dbHelper = new DbHelper(context);
            instance = new SqliteScanStore(context, dbHelper);
        }
        return instance;
    }

    @Override
    public final long insert(int category, String name, boolean isEnabled, boolean isHidden) {
        long rowId;
        // When the table is full, drop the oldest tenth of the rows and their deleted links
        if (helper.countRows("t1") >= maxRows) {
            // Example: maxRows 10000 gives batch 1000, the 1000 lowest _id values in t1.
            long batch = maxRows / 10L;
            StringBuilder selectIds = new StringBuilder();
            selectIds.append("SELECT _id from t1 ORDER BY _id ASC LIMIT ").append(batch);
            StringBuilder deleteLinks = new StringBuilder();
            // Only t2 rows already marked deleted (c6 = 1) whose scan id c1 falls in that batch
            // are removed; live infections stay even when their scan row goes.
            deleteLinks.append("DELETE from t2 WHERE c6 = 1 AND c1 IN (").append(selectIds).append(")");
            StringBuilder deleteRows = new StringBuilder();
            deleteRows.append("DELETE from t1 WHERE _id IN (").append(selectIds).append(")");
            try {
                // Links go first because both statements reuse the same subquery over t1; deleting
                // t1 rows first would make it select the next 1000 ids, and the links of the
                // pruned rows would survive.
                helper.execSql(deleteLinks.toString());
                helper.execSql(deleteRows.toString());
            } catch (SQLException e) {
                // A failed prune is swallowed and the insert still proceeds, so t1 can grow past
                // maxRows.
                e.getMessage();
            }
        }

        ContentValues values = new ContentValues();
        values.put("c1", Integer.valueOf(category));
        // c2 starts at 0 and is overwritten by save with the resolved type.
        values.put("c2", Integer.valueOf(0));
        values.put("c3", name);
        values.put("c4", Boolean.valueOf(isEnabled));
        values.put("c10", Integer.valueOf(isHidden ? 1 : 0));

        rowId = helper.insert("t1", values);
        // A failed insert returns -1, which is passed back to the caller without notifying.
        if (rowId != -1L) {
            notifyChange2(contentUri, rowId);
        }
        return rowId;
    }

    @Override
    public final void save(ScanTask entry) {
        // Entries that are not ScanTask2 are ignored without any write.
        if (entry instanceof ScanTask2) {
            ScanTask2 scanResult = (ScanTask2) entry;
            ContentValues values = new ContentValues();

            // The resolved type also decides which byte counter is stored: 1 writes bytesScanned
            // to c11, 2 writes bytesTotal to c12, any other value writes neither.
            int resolve = ScanTypeResolver.resolve(scanResult);
            values.put("c2", Integer.valueOf(resolve));
            values.put("c3", scanResult.getName());
            values.put("c5", Integer.valueOf(scanResult.progress));
            values.put("c6", Integer.valueOf(scanResult.matchCount));
            values.put("c7", Integer.valueOf(scanResult.scanCount));
            values.put("c8", Long.valueOf(scanResult.getProgress()));
            long rowId;
            // Source type 1 is assumed to be an ApkScanTask; any other class there throws
            // ClassCastException.
            if (scanResult.getSourceType() == 1) {
                values.put("c9", ((ApkScanTask) scanResult).packageName);
            }
            if (resolve == 1) {
                values.put("c11", Long.valueOf(scanResult.bytesScanned));
            } else if (resolve == 2) {
                values.put("c12", Long.valueOf(scanResult.bytesTotal));
            }

            // The row is found by the scan id held in timeout, the value insert returned.
            int updated = this.helper.update("t1", values, new StringBuilder("_id = ").append(scanResult.timeout).toString(), null);
            // Observers are told only when exactly one row matched; an unknown id changes nothing
            // and stays silent.
            if (updated == 1) {
                rowId = scanResult.timeout;
                notifyChange2(contentUri, rowId);
            }
        }
    }

    /**
     * After a scan whose progress is 0 or 101, marks as deleted the listed t2 rows that this scan
     * did not write again. The source type limits which rows are affected.
     */
    @Override
    public final void markDeleted(ScanTask2 scanResult) {
        int type = scanResult.progress;
        List<String> ids;
        if (type == 0 || type == 101) {
            // A null list becomes an empty one, which the next check then treats as nothing to do.
            if (scanResult.extraPaths == null) {
                scanResult.extraPaths = new ArrayList<>();
            }
            ids = scanResult.extraPaths;
            if (ids != null && !ids.isEmpty()) {
                // A list holding only "-1" is the marker listIds returns when no live rows exist,
                // so there is nothing to mark.
                if (ids.size() != 1 || !ids.get(0).equals("-1")) {
                    int sourceType = scanResult.getSourceType();
                    String name = scanResult.getName();
                    long scanId = scanResult.timeout;
                    ContentValues values = new ContentValues();
                    values.put("c6", Integer.valueOf(1));
                    values.put("c7", Integer.valueOf(0));
                    // c1 <> scanId skips rows that upsertInfection wrote during this scan, so only
                    // infections not found again are marked.
                    StringBuilder whereBuilder = new StringBuilder("c1<> ? ");
                    List<String> argsList = new ArrayList<>();
                    argsList.add(String.valueOf(scanId));
                    appendIdFilter(ids, whereBuilder);
                    switch (sourceType) {
                        // Source type 1 limits the update to app rows (c8 = 1) of this APK's
                        // package.
                        case 1:
                            whereBuilder.append(" AND c8 = 1 AND c3 = ? ");
                            argsList.add(((ApkScanTask) scanResult).packageName);
                            break;
                        // Source type 2 hands off to deleteMatching for rows whose path equals the
                        // scanned name or lies below it, both apps and files.
                        case 2:
                            if (scanResult.extraPaths == null) {
                                scanResult.extraPaths = new ArrayList<>();
                            }
                            deleteMatching(name, scanId, false, scanResult.extraPaths);
                            return;
                        case 3:
                        case 6:
                            whereBuilder.append(" AND c8 = 1 ");
                            break;
                        // Source type 4 passes a slash-terminated name and keeps only non-app
                        // rows. Example: "/sdcard/dl" becomes "/sdcard/dl/", so "/sdcard/dl/a.apk"
                        // matches but "/sdcard/dl" itself does not.
                        case 4:
                            if (scanResult.extraPaths == null) {
                                scanResult.extraPaths = new ArrayList<>();
                            }
                            deleteMatching(withTrailingSlash(name), scanId, true, scanResult.extraPaths);
                            return;
                        // These types add no condition, so every listed row from another scan is
                        // marked.
                        case 5:
                        case 7:
                        case 8:
                            break;
                        // Unknown source types leave whereBuilder null, which skips the update.
                        default:
                            whereBuilder = null;
                            break;
                    }
                    // Many rows may change, so the table Uri is notified without an id.
                    if (whereBuilder != null && this.helper.update("t2", values, whereBuilder.toString(), (String[]) argsList.toArray(new String[argsList.size()])) > 0) {
                        notifyChange2(infectionUri, -1L);
                    }
                }
            }
        }
    }

    /**
     * ids are joined into the SQL text as they are, so they must be numeric strings such as those
     * from listIds. Example: ["4", "9"] appends " AND _id IN ( 4,9 ) ". A null or empty list adds
     * no filter.
     */
    private static void appendIdFilter(List<String> ids, StringBuilder stringBuilder) {
        if (ids != null && !ids.isEmpty()) {
            stringBuilder.append(" AND _id IN ( ");
            stringBuilder.append(TextUtils.join(",", ids));
            stringBuilder.append(" ) ");
        }
    }

    @Override
    public final int deleteForApp(String packageName) {
        // Scan id -1 keeps every row whose c1 is not -1. With no id list and no c8 filter, both
        // app and file rows under the path are marked.
        return deleteMatching(packageName, -1L, false, null);
    }

    // Marks rows whose path equals the given one or lies below it as deleted
    private int deleteMatching(String packageName, long scanId, boolean trailingSlash, List<String> ids) {
        // A null path becomes the empty string, and every path starts with it.
        String pattern = withTrailingSlash(packageName);

        ContentValues deletedValues = new ContentValues();
        deletedValues.put("c6", Integer.valueOf(1));
        deletedValues.put("c7", Integer.valueOf(0));
        StringBuilder whereBuilder = new StringBuilder();
        List<String> argsList = new ArrayList<>();
        whereBuilder.append("c1<> ? ");
        argsList.add(String.valueOf(scanId));
        appendIdFilter(ids, whereBuilder);
        // When true, only non-app rows (c8 = 0) are considered.
        if (trailingSlash) {
            whereBuilder.append(" AND c8 = 0 ");
        }

        int updated = 0;
        Cursor cursor = null;
        try {
            cursor = helper.query("t2", new String[]{"_id", "c2"}, whereBuilder.toString(), (String[]) argsList.toArray(new String[argsList.size()]), null);
            if (cursor != null) {
                StringBuilder idList = new StringBuilder();
                while (cursor.moveToNext()) {
                    String path = cursor.getString(1);
                    // Matching is done in Java. Example: for "/a/b" the pattern is "/a/b/", so
                    // "/a/b" and "/a/b/c" match but "/a/bc" does not.
                    if (path.equals(packageName) || path.startsWith(pattern)) {
                        if (idList.length() > 0) {
                            idList.append(", ");
                        }
                        idList.append(cursor.getString(0));
                    }
                }
                StringBuilder builder = new StringBuilder();
                // With no matches the clause is "_id IN ( )", which SQLite accepts as matching no
                // rows, so updated stays 0.
                builder.append("_id IN ( ").append(idList).append(")");
                updated = helper.update("t2", deletedValues, builder.toString(), null);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (updated > 0) {
            notifyChange2(infectionUri, -1L);
        }
        return updated;
    }

    @Override
    public final int deleteByKey(String threatId) {
        int updated = 0;

        // A null key returns 0 without touching the database.
        if (threatId != null) {
            ContentValues values = new ContentValues();
            values.put("c6", Integer.valueOf(1));
            values.put("c7", Integer.valueOf(0));
            updated = helper.update("t2", values, "c2 = ? ", new String[]{threatId});
            if (updated > 0) {
                notifyChange2(infectionUri, -1L);
            }
        }
        return updated;
    }

    @Override
    public final int deleteByPackage(String packageName) {
        int updated = 0;
        if (packageName != null) {
            ContentValues values = new ContentValues();
            values.put("c6", Integer.valueOf(1));
            values.put("c7", Integer.valueOf(0));

            // Only app rows (c8 = 1) whose package column c3 equals the argument are marked.
            String selection = "c3 = ? AND c8= 1";
            updated = helper.update("t2", values, selection, new String[]{packageName});
            if (updated > 0) {
                notifyChange2(infectionUri, -1L);
            }
            // The app's t3 rows are removed whether or not any t2 row changed.
            deleteTrackedApp(packageName);
        }
        return updated;
    }

    /**
     * Deletes each t3 row whose cad1 equals the argument one at a time, so each removed row's own
     * Uri is notified.
     */
    private void deleteTrackedApp(String str) {
        Cursor cursor = null;
        try {
            cursor = helper.query("t3", new String[]{"_id"}, "cad1= ?", new String[]{str}, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    if (this.helper.delete("t3", "_id = ?", new String[]{String.valueOf(id)}) > 0) {
                        notifyChange2(this.packageUri, id);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static String withTrailingSlash(String path) {
        if (path == null) {
            path = "";
        } else if (!path.endsWith("/")) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(path).append("/");
            path = stringBuilder.toString();
        }
        return path;
    }

    /**
     * Looks up an existing t2 row, by package for apps or by path for files, then inserts, updates
     * or replaces it. Returns the row id, or -1 when nothing was written.
     */
    @Override
    public final long upsertInfection(Infection infection, long scanId) {
        Cursor cursor = null;
        // Defaults to 1 when no existing row is found, but it is only compared when a row exists.
        int infectionType = 1;
        long infectionId = -1L;
        try {
            if (infection.isApplication) {
                String selection = "c3= ? AND c8= 1";
                cursor = helper.query("t2", null, selection, new String[]{infection.packageName}, null);
            } else {
                String selection = "c2=?";
                cursor = helper.query("t2", null, selection, new String[]{infection.path}, null);
            }
        } catch (SQLiteException e) {
            // A failing lookup is treated like a missing row, so a new row is inserted.
            e.getMessage();
        }

        if (cursor != null) {
            // Only the first matching row is used when several exist.
            if (cursor.moveToFirst()) {
                infectionId = cursor.getLong(cursor.getColumnIndex("_id"));
                infectionType = cursor.getInt(cursor.getColumnIndex("c5"));
            }
            cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put("c1", Long.valueOf(scanId));
        values.put("c2", infection.path);
        values.put("c3", infection.packageName);
        values.put("c4", infection.name);
        values.put("c5", Integer.valueOf(infection.type));
        // c6 = 0 brings back a row that was marked deleted. c7 is not set, so an update keeps the
        // existing flag and a new row gets the table's default.
        values.put("c6", Integer.valueOf(0));
        values.put("c8", Integer.valueOf(infection.isApplication ? 1 : 0));

        // A changed type replaces the existing row, otherwise it is updated in place
        boolean insertRow = true;
        // Example: an existing row with c5 = 2 and an infection type of 3 is deleted and inserted
        // again under a new id. With equal types it is updated in place and keeps its id. If that
        // update does not change exactly one row, -1 is returned and nothing is inserted.
        if (infectionId >= 0) {
            if (infectionType != infection.type) {
                helper.delete("t2", "_id=?", new String[]{String.valueOf(infectionId)});
                insertRow = true;
            } else if (helper.update("t2", values, "_id=?", new String[]{String.valueOf(infectionId)}) == 1) {
                insertRow = false;
            } else {
                insertRow = false;
                infectionId = -1L;
            }
        }
        if (insertRow) {
            infectionId = helper.insert("t2", values);
        }
        // Rows flagged in c7 produce no notification and no link to the app table.
        if (infectionId != -1L && !isFlagged(infectionId)) {
            notifyChange2(infectionUri, infectionId);
            if (infection.isApplication) {
                // For apps, the path is matched against t3.cad2; the row gets cad4 set to the
                // infection id and cad10 set to the current time.
                String packageName = infection.path;
                ContentValues update = new ContentValues();
                update.put("cad4", Long.valueOf(infectionId));
                update.put("cad10", Long.valueOf(System.currentTimeMillis()));
                if (helper.update("t3", update, "cad2 = ?", new String[]{packageName}) > 0) {
                    notifyAppRow(packageName);
                }
            }
        }
        return infectionId;
    }

    /**
     * Notifies the Uri of the first t3 row whose cad2 equals the argument; does nothing when there
     * is none.
     */
    private void notifyAppRow(String packageName) {
        long rowId;
        Cursor cursor = null;

        try {
            cursor = helper.query("t3", new String[]{"_id"}, "cad2 = ?", new String[]{packageName}, null);
            if (cursor != null && cursor.moveToFirst()) {
                rowId = cursor.getLong(0);
                notifyChange2(this.packageUri, rowId);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public final int setFlag(long id, boolean flagged) {
        ContentValues values = new ContentValues();
        values.put("c7", Integer.valueOf(flagged ? 1 : 0));

        // Returns 0 for an unknown id, and then nothing is notified.
        int updated = helper.update("t2", values, "_id = ? ", new String[]{String.valueOf(id)});
        if (updated > 0) {
            notifyChange2(infectionUri, id);
        }
        return updated;
    }

    @Override
    public final boolean isFlagged(long id) {
        Cursor cursor = null;
        long flagged = 0;
        // A missing row reads as 0, so it counts as not flagged; only the value 1 counts as
        // flagged.
        cursor = helper.query("t2", new String[]{"c7"}, "_id = ?", new String[]{Long.toString(id)}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                flagged = cursor.getLong(0);
            }
            cursor.close();
        }
        return flagged == 1L;
    }

    public final void notifyChange2(Uri uri, long id) {
        Uri notifyUri;
        if (context != null) {
            // A positive id gives a row Uri. Zero or -1 notifies the whole table, which the bulk
            // updates rely on by passing -1.
            if (id > 0) {
                notifyUri = Uri.withAppendedPath(uri, String.valueOf(id));
            } else {
                notifyUri = uri;
            }
            context.getContentResolver().notifyChange(notifyUri, null);
        }
    }

    @Override
    public final Cursor queryByName(String name) {
        StringBuilder selection = new StringBuilder();
        // Matches live rows whose path or package equals the name. The caller must close the
        // returned cursor.
        selection.append("( ").append("c2").append(" =? OR ").append("c3").append(" =? ) AND ").append("c6").append(" = 0");
        return helper.query("t2", projection, selection.toString(), new String[]{name, name}, null);
    }

    @Override
    public final Cursor queryExcluding(List<String> selectedNames) {
        StringBuilder selection = new StringBuilder();
        selection.append("c6 = 0");

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        // A null or empty list returns every live row.
        if (selectedNames != null && selectedNames.size() > 0) {
            List<String> escaped = new ArrayList<>(selectedNames.size());
            for (String name : selectedNames) {
                // Each name is encoded with helper.valueEncoder, then quoted by sqlEscapeString so
                // it can be placed in the SQL text.
                escaped.add(DatabaseUtils.sqlEscapeString(String.valueOf(helper.valueEncoder.encode(name))));
            }

            selection.append(" AND ( c2");
            selection.append(" NOT IN (");
            selection.append(TextUtils.join(",", escaped));
            // A row is returned only when neither its path nor its package is in the list.
            selection.append(" ) AND ");
            selection.append("c3");
            selection.append(" NOT IN (");
            selection.append(TextUtils.join(",", escaped));
            selection.append(" ))");
        }
        return helper.query("t2", projection, selection.toString(), null, null);
    }

    @Override
    public final List<String> listIds() {
        StringBuilder selection = new StringBuilder();
        selection.append("c6=0");

        Cursor cursor = helper.query("t2", new String[]{"_id"}, selection.toString(), null, null);
        ArrayList<String> ids = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ids.add(String.valueOf(cursor.getLong(0)));
            }
            cursor.close();
        }
        // The "-1" marker stands for no live rows; markDeleted recognises it and skips the update.
        if (ids.isEmpty()) {
            ids.add("-1");
        }
        return ids;
    }

    @Override
    public final void saveApp(String str, String str2, String str3, long size, boolean flag, boolean flag2, boolean flag3, boolean flag4) {
        ContentValues values = new ContentValues();
        values.put("cad2", str2);
        values.put("cad3", str3);
        values.put("cad5", size);
        values.put("cad6", flag);
        values.put("cad7", flag2);
        values.put("cad9", flag3);
        values.put("cad10", System.currentTimeMillis());
        values.put("cad12", flag4);
        // Updates the row whose cad1 equals the first argument. cad10 gets the current time, which
        // deleteOlderThan later compares.
        int update = helper.update("t3", values, "cad1 = ?", new String[]{str});
        // On an update, observers are found through cad2, the second argument.
        if (update == 1) {
            notifyAppRow(str2);
            return;
        }
        // When more than one row matched, nothing else is done.
        if (update == 0) {
            values.put("cad1", str);
            // New rows start with status cad8 = 0, which setStatus later overwrites.
            values.put("cad8", Integer.valueOf(0));
            long insert = helper.insert("t3", values);
            if (insert > 0) {
                // Link the new app row to an existing live infection of the same package
                StringBuilder stringBuilder = new StringBuilder();
                // Sets cad4 to the id of a live app infection whose package c3 equals the new
                // row's cad1. The EXISTS guard leaves cad4 untouched when there is no such
                // infection.
                stringBuilder.append("UPDATE t3 set cad4 = ( SELECT t2._id FROM t2, t3 WHERE t2.c3 = t3.cad1 AND t2.c6 = 0 AND c8 = 1 AND t3._id = ").append(insert).append(" )  WHERE _id = ").append(insert).append(" AND EXISTS ( SELECT * from t2 , t3 WHERE t2.c3 = t3.cad1 AND t2.c6 = 0 AND c8 = 1 AND t3._id = ").append(insert).append(" ) ");
                try {
                    helper.execSql(stringBuilder.toString());
                } catch (SQLiteException e) {
                }
                // The new row is notified even when linking failed.
                notifyChange2(this.packageUri, insert);
            }
        }
    }

    @Override
    public final void deleteOlderThan(long time) {
        // Rows whose cad10 is older than the limit are removed; saveApp, setStatus and
        // upsertInfection each refresh cad10.
        if (helper.delete("t3", "cad10 < ? ", new String[]{String.valueOf(time)}) > 0) {
            notifyChange2(packageUri, -1L);
        }
    }

    @Override
    public final void setStatus(String packageName, int state) {
        ContentValues values = new ContentValues();
        values.put("cad8", state);
        values.put("cad10", System.currentTimeMillis());
        // Matches by cad2, the same key saveApp passes as its second argument.
        if (helper.update("t3", values, "cad2 = ?", new String[]{packageName}) > 0) {
            notifyAppRow(packageName);
        }
    }

    // Marks infections of apps that are no longer installed as deleted
    private void purgeUninstalled() {
        // Runs only on API level 26 and above; on older versions nothing is purged.
        if (Build.VERSION.SDK_INT >= 26) {
            StringBuilder selection = new StringBuilder();
            selection.append("c6 = 0 AND c8= 1");

            Cursor cursor = helper.query("t2", new String[]{"_id", "c3"}, selection.toString(), null, null);

            if (cursor != null) {
                ContentValues values = new ContentValues();
                values.put("c6", Integer.valueOf(1));
                values.put("c7", Integer.valueOf(0));

                // The builder can be reused here because the query has already taken its string.
                selection.setLength(0);
                selection.append("_id=?");

                PackageManager packageManager = context.getPackageManager();
                while (cursor.moveToNext()) {
                    try {
                        // getPackageInfo throws NameNotFoundException for a package that is not
                        // installed, and only then is the row marked.
                        packageManager.getPackageInfo(cursor.getString(1), 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        if (this.helper.update("t2", values, selection.toString(), new String[]{cursor.getString(0)}) > 0) {
                            long rowId = cursor.getLong(0);
                            notifyChange2(this.infectionUri, rowId);
                            // Tracked-app rows of the missing package are removed only when the
                            // infection row changed.
                            deleteTrackedApp(cursor.getString(1));
                        }
                    }
                }
                cursor.close();
            }
        }
    }
}
