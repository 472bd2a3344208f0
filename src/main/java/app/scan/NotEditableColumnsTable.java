package app.scan;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Table listing columns, where our values can't be set: given column name of
 * given table should be ignored when it's value is attempted to be set.
 */
public final class NotEditableColumnsTable {

    /**
     * Database open helper for which we're managing the table.
     */
    public SQLiteOpenHelper openHelper;

    /**
     * Owner of this table.
     */
    private Object owner;

    /**
     * Constructor.
     * 
     * @param dbOpenHelper
     *            database open helper
     * @param logOwner
     *            Object name/instance that's the owner of this table
     */
    public NotEditableColumnsTable(final SQLiteOpenHelper dbOpenHelper, final Object logOwner) {
        this.openHelper = dbOpenHelper;
        this.owner = logOwner;
    }

    /**
     * Default constructor.
     */
    public NotEditableColumnsTable() {

    }

    /**
     * Create the database table.
     * 
     * @param database
     *            database to operate on
     */
    public void createTable(final SQLiteDatabase database) {
        // Without an open helper, nothing is created.
        if (this.openHelper != null) {
            database.beginTransaction();
            try {
                database.execSQL(
                        "CREATE TABLE IF NOT EXISTS not_editable_columns (table_name TEXT,column_name TEXT)");
                database.setTransactionSuccessful();
            } catch (SQLiteException sqlite) {
                // The transaction was not successful,
                // The table was not been added

            } finally {
                // endTransaction rolls back unless setTransactionSuccessful ran, so a failed
                // CREATE leaves no partial change.
                database.endTransaction();
            }
        }

    }

    /**
     * Validate table on persistent storage.
     * 
     * @param database
     *            database containing this table for verification
     */
    public void verifyTable(final SQLiteDatabase database) {
        boolean table_exists = false;
        final String tablename = "not_editable_columns";
        final StringBuilder sb = new StringBuilder();
        sb.append("select DISTINCT tbl_name from sqlite_master where tbl_name = ");
        sb.append('\'');
        sb.append("not_editable_columns");
        sb.append('\'');
        final String sqlString = sb.toString();
        final Cursor cursor = database.rawQuery(sqlString, null);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                // Table exists in sqlite_master
                table_exists = true;
            }
            // The table's own columns are read to check that table_name is present.
            boolean columnNameMissing = false;
            if (table_exists) {
                final Cursor columns = database.rawQuery("SELECT * FROM not_editable_columns LIMIT 0", null);
                if (columns != null) {
                    columnNameMissing = columns.getColumnIndex("table_name") == -1;
                    columns.close();
                }
            }
            cursor.close();
            if (columnNameMissing) {
                // Drop Table
                DbUtils.dropTable(database, tablename);
                table_exists = false;
            }
        }
        if (!table_exists) {
            // Recreate table
            this.createTable(database);
        }
    }

}
