/*
 * Gives each store a single SQLiteOpenHelper, created by the subclass during construction, plus a
 * Callback slot that reset empties. Subclasses open the database through databaseHelper and tell
 * callback, when it is set, after they have created or upgraded their tables.
 */
package app.scan;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Base of a store kept in an SQLite database of its own. The subclass makes its open helper in
 * {@link #createDatabase()}, which runs when the store is built, so the helper is ready before
 * the first query; the database itself is opened lazily by the helper. An optional callback
 * hears when the database was created or upgraded.
 */
abstract class AbstractDbStore {

    /** Hears of the creation or upgrade of the store's database, after the store's own work. */
    interface Callback {
        void onDatabaseCreated(SQLiteDatabase db);

        void onDatabaseUpgraded(SQLiteDatabase db);
    }

    /** The open helper of the store's database, set by {@link #createDatabase()}. */
    protected SQLiteOpenHelper databaseHelper;

    /** Told of creation and upgrade; null when nobody listens. */
    protected Callback callback;

    protected AbstractDbStore() {
        // This overridable call runs before the subclass's field initializers and constructor
        // body, so createDatabase must not rely on anything the subclass sets there.
        createDatabase();
    }

    /** Sets {@link #databaseHelper} to the helper of the store's database. */
    public abstract void createDatabase();

    /** Forgets the callback once the store is closed; a closed store tells nobody of anything. */
    protected void reset() {
        // Only the listener is dropped; databaseHelper is kept as it was.
        callback = null;
    }
}
