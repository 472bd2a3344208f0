/*
 * Opens the old parental control database file at version 1 with empty create and upgrade hooks,
 * so opening it neither builds nor migrates a schema. deleteAll reads the list of tables from
 * SQLite's catalogue and empties each one. Every getInstance call builds a new helper on the
 * application context.
 */
package common;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The parental control database of older versions, ParentalControlSettings.db, which is emptied
 * and deleted when the new store starts.
 */
public final class LegacyParentalDb extends SQLiteOpenHelper {

    private LegacyParentalDb(Context context) {
        super(context, "ParentalControlSettings.db", null, 1);
    }

    public static LegacyParentalDb getInstance() {
        return new LegacyParentalDb(MobileSecurityApplication.getContext());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Deletes the rows of every table. */
    public void deleteAll() {
        SQLiteDatabase db = getWritableDatabase();
        List<String> tables = new ArrayList<>();
        // The filter skips Android's metadata tables and SQLite's own internal tables. All names
        // are collected and the cursor is closed before any delete runs.
        try (Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'android_%' AND name NOT LIKE 'sqlite_%'", null)) {
            while (cursor.moveToNext()) {
                tables.add(cursor.getString(0));
            }
        }
        for (String table : tables) {
            // Quoting the name lets a table be addressed even when its name is a keyword or holds
            // spaces. A null where clause removes every row.
            db.delete("\"" + table + "\"", null, null);
        }
    }
}
