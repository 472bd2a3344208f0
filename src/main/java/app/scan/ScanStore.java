/*
 * Declares the storage contract for scan runs, detected infections and tracked apps. Callers get
 * counts of changed rows, new row ids or Cursors back. SqliteScanStore implements it over three
 * SQLite tables and notifies content observers after each change.
 */
package app.scan;

import android.database.Cursor;

import com.telteno.ufo.Infection;

import java.util.List;

public interface ScanStore {
    long insert(int type, String sourcePath, boolean fast, boolean priv);
    void save(ScanTask scanEntry);
    void markDeleted(ScanTask2 scanResult);
    int deleteForApp(String packageName);
    int deleteByKey(String key);
    int deleteByPackage(String packageName);
    long upsertInfection(Infection infection, long scanId);

    int setFlag(long infectionId, boolean quarantined);

    boolean isFlagged(long infectionId);

    Cursor queryByName(String key);
    Cursor queryExcluding(List<String> keys);
    List<String> listIds();

    void saveApp(String packageName, String key, String label, long timeInstalled, boolean quarantined, boolean fast, boolean priv, boolean system);

    void deleteOlderThan(long expiryTime);
    void setStatus(String packageName, int status);
}
