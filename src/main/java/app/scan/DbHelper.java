/*
 * Opens the record database and wraps insert, update, delete and query so that t2's c2 column is
 * encoded on the way in and decoded on the way out. Other tables pass through unchanged. Values
 * and selection arguments go through valueEncoder before SQLite, and queries on t2 come back
 * wrapped in DecodingCursor. Callers must use these wrappers rather than the raw database, or t2
 * paths are stored or read in the wrong form.
 */
package app.scan;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.Settings;

import android.support.v4.os.ResultReceiver;

import java.util.Collections;
import java.util.Set;

/**
 * The scan engine's record database (SqliteScanStore): t1 the scan jobs, t2 the infections found,
 * t3 the installed apps. The path of an infection (t2.c2) is stored encrypted with a key tied to
 * the device and the package (valueEncoder); rows and selection arguments are encoded on the way
 * in and cursors of t2 decode it on the way out.
 */
public final class DbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "ULTRALIGHT_SCANS";
    private static final int DATABASE_VERSION = 1;
    /**
     * The columns of t2 whose values are stored encoded; only c2.
     */
    private static final Set<String> ENCODED_COLUMNS = Collections.singleton("c2");

    /**
     * The key is built from the device id and package name. A null ANDROID_ID becomes the text
     * "null" through String.valueOf.
     */
    public final ValueCodec valueEncoder;

    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        valueEncoder = new ValueCodec(String.valueOf(deviceId), context.getPackageName());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // t1: c1 job type, c2 state, c3 name, c4 primary flag, c5 result code, c6 infections,
        // c7 files scanned, c8 progress, c9 package, c10 hidden, c11 bytes scanned, c12 bytes total
        db.execSQL("CREATE TABLE IF NOT EXISTS t1 (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "c1 INTEGER, c2 INTEGER DEFAULT 0, c3 TEXT, c4 INTEGER, c5 INTEGER DEFAULT 0, "
                + "c6 INTEGER DEFAULT 0, c7 INTEGER DEFAULT 0, c8 INTEGER DEFAULT 0, c9 TEXT, "
                + "c10 INTEGER DEFAULT 0, c11 INTEGER DEFAULT 0, c12 INTEGER DEFAULT 0)");
        // t2: c1 job id, c2 path (encoded), c3 package, c4 detection name, c5 type (1 malware,
        // 2 PUA), c6 deleted, c7 quarantined, c8 application
        db.execSQL("CREATE TABLE IF NOT EXISTS t2 (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "c1 INTEGER, c2 TEXT, c3 TEXT, c4 TEXT, c5 INTEGER, c6 INTEGER DEFAULT 0, "
                + "c7 INTEGER DEFAULT 0, c8 INTEGER DEFAULT 0)");
        // t3: cad1 package, cad2 APK path, cad3 label, cad4 linked infection id, cad5 time
        // installed, cad6 on external storage, cad7 installed, cad8 status, cad9 system,
        // cad10 time seen, cad12 trusted
        db.execSQL("CREATE TABLE IF NOT EXISTS t3 (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "cad1 TEXT UNIQUE, cad2 TEXT, cad3 TEXT, cad4 INTEGER, cad5 INTEGER, cad6 INTEGER, "
                + "cad7 INTEGER, cad8 INTEGER DEFAULT 0, cad9 INTEGER, cad10 INTEGER, "
                + "cad12 INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // All statements use IF NOT EXISTS, so this only adds missing tables and leaves existing
        // tables and rows as they are.
        onCreate(db);
    }

    public int countRows(String table) {
        // Counts all rows of the table, with no filter.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), table);
    }

    public void execSql(String sql) {
        // Runs the statement as given; nothing in it is encoded.
        getWritableDatabase().execSQL(sql);
    }

    public long insert(String table, ContentValues values) {
        return getWritableDatabase().insert(table, null, encode(table, values));
    }

    public int update(String table, ContentValues values, String where, String[] args) {
        return getWritableDatabase().update(table, encode(table, values), where, encodeArgs(table, where, args));
    }

    public int delete(String table, String where, String[] args) {
        return getWritableDatabase().delete(table, where, encodeArgs(table, where, args));
    }

    public Cursor query(String table, String[] projection, String selection, String[] args, String orderBy) {
        Cursor cursor = getReadableDatabase().query(table, projection, selection,
                encodeArgs(table, selection, args), null, null, orderBy);
        return "t2".equals(table) ? new DecodingCursor(cursor) : cursor;
    }

    private ContentValues encode(String table, ContentValues values) {
        // Values for other tables, or with no c2 key, are returned as the same object.
        if (!"t2".equals(table) || values == null || !values.containsKey("c2")) {
            return values;
        }
        // The values are copied, so the caller's ContentValues keeps the plain path. A null path
        // stays null and is not encoded.
        ContentValues encoded = new ContentValues(values);
        String path = values.getAsString("c2");
        encoded.put("c2", path == null ? null : valueEncoder.encode(path));
        return encoded;
    }

    private String[] encodeArgs(String table, String selection, String[] args) {
        // Only t2 queries with a selection and at least one argument go to the helper. All others
        // keep their arguments unchanged.
        if (!"t2".equals(table) || selection == null || args == null || args.length == 0) {
            return args;
        }
        return ResultReceiver.ReceiverUtils.Companion.decryptSelectionArgs(valueEncoder, ENCODED_COLUMNS, selection, args);
    }

    /** A cursor over t2 that hands out the decoded path. */
    private final class DecodingCursor extends CursorWrapper {
        DecodingCursor(Cursor cursor) {
            super(cursor);
        }

        @Override
        public String getString(int columnIndex) {
            String value = super.getString(columnIndex);
            // Only c2 is decoded, matched by the cursor's column name, so it works with any
            // projection order.
            if (value != null && "c2".equals(getColumnName(columnIndex))) {
                String decoded = valueEncoder.decode(value);
                // A value that does not decode is handed out as stored rather than as null.
                return decoded != null ? decoded : value;
            }
            return value;
        }
    }
}
