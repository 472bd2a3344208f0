/*
 * Deletes event rows older than a cutoff when handed an SQLiteDatabase through
 * EventStore.DatabaseCallback, and returns the deleted row count.
 */
package app.scan;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public final class EventPurger implements EventStore.DatabaseCallback {
    private long timestampCutoff = 0;

    public EventPurger() {
    }

    @Override
    public final Object apply(Object obj) {
        // The comparison is strict: with cutoff 1000, a row at 999 is deleted and one at 1000 is
        // kept.
        long toDelete = this.timestampCutoff;
        return Integer.valueOf(((SQLiteDatabase) obj).delete("events", "timestamp_ms < ?", new String[]{String.valueOf(toDelete)}));
    }

    public static boolean isContextNull(Context context) {
        if (context == null) {
            try {
                throw new NullPointerException("null reference");
            } catch (Exception e) {
            }
        }
        return false;
    }

    static {
        String[] strArr = new String[]{"android.", "com.android.", "dalvik.", "java.", "javax."};
    }

    public EventPurger(long toDelete) {
        this.timestampCutoff = toDelete;
    }
}
