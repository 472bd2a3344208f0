/*
 * Exposes the engine's three record tables read-only through a content provider. onCreate builds a
 * UriMatcher for this package's authority, and tableOf turns each match code into a table name.
 * query then runs the read through SqliteScanStore's shared helper. A row URI narrows the caller's
 * selection to the URI's trailing id, and each cursor watches the requested URI so the engine's
 * change notifications refresh it. Every write call throws.
 */
package app.scan;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

/**
 * Serves the scan engine's records (SqliteScanStore) under "&lt;package&gt;.ScanContentProvider":
 * "jobs" (t1), "infections" (t2) and "packages" (t3), each also by row id. Readers only: the
 * engine writes the records itself and notifies these URIs.
 */
public final class ScanContentProvider extends ContentProvider {
    /**
     * Match codes come in pairs per table, a whole-table code and then its single-row code. Both
     * tableOf and the row check in query need every code of each pair.
     */
    private static final int JOBS = 1;
    private static final int JOB = 2;
    private static final int INFECTIONS = 3;
    private static final int INFECTION = 4;
    private static final int PACKAGES = 5;
    private static final int PACKAGE = 6;

    /**
     * Built in onCreate, which the framework runs before any query, so the other methods never see
     * it null.
     */
    private UriMatcher matcher;

    @Override
    public boolean onCreate() {
        String authority = getContext().getPackageName() + ".ScanContentProvider";
        matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(authority, "jobs", JOBS);
        // The # matches one numeric segment only, so a URI such as "jobs/abc" matches nothing and
        // query rejects it.
        matcher.addURI(authority, "jobs/#", JOB);
        matcher.addURI(authority, "infections", INFECTIONS);
        matcher.addURI(authority, "infections/#", INFECTION);
        matcher.addURI(authority, "packages", PACKAGES);
        matcher.addURI(authority, "packages/#", PACKAGE);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = matcher.match(uri);
        String table = tableOf(match);
        // Unmatched URIs fail here, before anything reaches the store.
        if (table == null) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String where = selection;
        String[] args = selectionArgs;
        // Example: "jobs/7" with selection "c2 = ?" and args {"1"} becomes "(c2 = ?) AND _id = ?"
        // with args {"1", "7"}. The parentheses keep an OR inside the caller's clause from
        // escaping the id filter.
        if (match == JOB || match == INFECTION || match == PACKAGE) {
            where = (selection == null || selection.isEmpty()) ? "_id = ?" : "(" + selection + ") AND _id = ?";
            int n = (selectionArgs == null) ? 0 : selectionArgs.length;
            args = new String[n + 1];
            if (n > 0) System.arraycopy(selectionArgs, 0, args, 0, n);
            // The id goes last, matching the _id placeholder that is appended at the end of the
            // clause.
            args[n] = uri.getLastPathSegment();
        }
        Cursor cursor = SqliteScanStore.getInstance(getContext()).helper.query(table, projection, where, args, sortOrder);
        // Watching the requested URI lets the cursor refresh when the engine notifies that URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    private static String tableOf(int match) {
        switch (match) {
            case JOBS:
            case JOB:
                return "t1";
            case INFECTIONS:
            case INFECTION:
                return "t2";
            case PACKAGES:
            case PACKAGE:
                return "t3";
            default:
                return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        String table = tableOf(matcher.match(uri));
        // Row and whole-table URIs both get the dir type, e.g.
        // "vnd.android.cursor.dir/vnd.<package>.t1" for both "jobs" and "jobs/3".
        return table == null ? null : "vnd.android.cursor.dir/vnd." + getContext().getPackageName() + "." + table;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The scan records are read-only: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The scan records are read-only: " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The scan records are read-only: " + uri);
    }
}
