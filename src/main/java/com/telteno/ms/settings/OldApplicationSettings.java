/*
 * Opens the legacy SQLite file through SQLiteOpenHelper at version 1 and copies each stored row
 * into the ApplicationSettings key with the same numeric code. getInstance makes a new helper on
 * every call rather than sharing one.
 */
package com.telteno.ms.settings;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telteno.ms.engine.MobileSecurityApplication;

/**
 * The settings database of older versions, FsmsSettings.db: one row a key code with its stored
 * value. ApplicationSettings moves its rows over once and then deletes it.
 */
final class OldApplicationSettings extends SQLiteOpenHelper {

    private OldApplicationSettings(Context context) {
        super(context, "FsmsSettings.db", null, 1);
    }

    static OldApplicationSettings getInstance() {
        return new OldApplicationSettings(MobileSecurityApplication.getContext());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets a missing file be created empty, so the migration then simply finds
        // no rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS settings (key INTEGER PRIMARY KEY, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    void migrateSettings() {
        ApplicationSettings settings = ApplicationSettings.getInstance();
        try (Cursor cursor = getReadableDatabase().query("settings", new String[] {"key", "value"},
                null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                int code = cursor.getInt(0);
                for (ApplicationSettings.Key key : ApplicationSettings.Key.values()) {
                    // A row whose code matches no current key is skipped. Values are always
                    // written with setString, whatever the key's type.
                    if (key.getCode() == code) {
                        settings.setString(key, cursor.getString(1));
                    }
                }
            }
        }
    }
}
