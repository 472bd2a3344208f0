/*
 * Migration helpers on an open database. copyTable moves rows from one table into another,
 * renaming columns and encrypting text on the way. dropTable removes a table, and wrapCursor
 * snapshots a cursor into memory while decrypting chosen columns. copyTable checks encryption
 * against destination column names, but wrapCursor checks the cursor's own names.
 */
package app.scan;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Table helpers for the migrations of the stores: copying rows between tables (renaming and
 * encrypting columns on the way) and dropping tables.
 */
final class DbUtils {

    private DbUtils() {
    }

    /**
     * Copies every row of {@code from} into {@code to}. With a column map, only the mapped columns
     * are copied, each under its new name; without one, every column that also exists in
     * {@code to} is copied under its own name. A text value whose destination column is in
     * {@code encrypted} is stored through {@code codec} (both must be given for that). A failed
     * insert throws, so the migration that called this fails as a whole.
     */
    static void copyTable(SQLiteDatabase db, String from, String to, Map<String, String> columnMap,
                          Cipher2 codec, Set<String> encrypted) {
        // Target columns are read only when there is no map. With a map, the map alone decides
        // which columns are copied.
        Set<String> target = columnMap == null ? getColumns(db, to) : null;
        Cursor c = db.query(from, null, null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                ContentValues values = new ContentValues();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    String source = c.getColumnName(i);
                    // For example, a map {"path"→"c2"} copies only path, stored as c2. With no
                    // map, a source column missing from the target is dropped.
                    String column = columnMap != null ? columnMap.get(source) : (target.contains(source) ? source : null);
                    if (column == null) {
                        continue;
                    }
                    switch (c.getType(i)) {
                        case Cursor.FIELD_TYPE_NULL:
                            values.putNull(column);
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            values.put(column, c.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            values.put(column, c.getDouble(i));
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            values.put(column, c.getBlob(i));
                            break;
                        default:
                            String value = c.getString(i);
                            // Only text values are encrypted, and the check uses the destination
                            // name. With {"path"→"c2"} the set must hold "c2", not "path".
                            if (codec != null && encrypted != null && encrypted.contains(column)) {
                                value = codec.encryptString(value);
                            }
                            values.put(column, value);
                            break;
                    }
                }
                // Rows without any copied column are skipped rather than inserted empty.
                if (values.size() > 0 && db.insert(to, null, values) == -1L) {
                    throw new SQLiteException("copy of " + from + " to " + to + " failed");
                }
            }
        } finally {
            c.close();
        }
    }

    /** Drops the table if it exists. */
    static void dropTable(SQLiteDatabase db, String table) {
        db.execSQL("DROP TABLE IF EXISTS " + table);
    }

    private static Set<String> getColumns(SQLiteDatabase db, String table) {
        Set<String> columns = new HashSet<>();
        // A limit of "0" fetches no rows but still gives the table's column names.
        Cursor c = db.query(table, null, null, null, null, null, null, "0");
        try {
            for (String name : c.getColumnNames()) {
                columns.add(name);
            }
        } finally {
            c.close();
        }
        return columns;
    }

    /**
     * Returns a cursor that holds its own copy of every row of {@code cursor}, so the source can be
     * closed at once. Text values of the columns in {@code encrypted} come back decrypted through
     * {@code codec}; the copy is positioned before its first row.
     */
    static Cursor wrapCursor(Cipher2 codec, Cursor cursor, Set<String> encrypted) {
        String[] names = cursor.getColumnNames();
        // The initial capacity is kept at least 1 even for an empty source cursor.
        android.database.MatrixCursor copy = new android.database.MatrixCursor(names, Math.max(cursor.getCount(), 1));
        int start = cursor.getPosition();
        // Moving to −1 makes the loop start at the first row wherever the cursor was.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            Object[] row = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                switch (cursor.getType(i)) {
                    case Cursor.FIELD_TYPE_NULL:
                        row[i] = null;
                        break;
                    case Cursor.FIELD_TYPE_INTEGER:
                        row[i] = cursor.getLong(i);
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        row[i] = cursor.getDouble(i);
                        break;
                    case Cursor.FIELD_TYPE_BLOB:
                        row[i] = cursor.getBlob(i);
                        break;
                    default:
                        String value = cursor.getString(i);
                        // Only text columns named in the set are decrypted, and only when both the
                        // set and the codec are given.
                        row[i] = encrypted != null && codec != null && encrypted.contains(names[i])
                                ? codec.decryptString(value) : value;
                        break;
                }
            }
            copy.addRow(row);
        }
        // The source is put back where the caller left it. The copy, as a new cursor, stands
        // before its first row.
        cursor.moveToPosition(start);
        return copy;
    }
}
