/*
 * Checks ApplicationSettings as a store that survives AppState.restart: per-key defaults, typed
 * getters and setters, collections stored with a Gson Type, change listeners, batches that roll
 * back, and a one-time migration from the FsmsSettings.db SQLite table. Each test starts from a
 * restart so the singleton is read afresh from storage.
 */
package com.telteno.ms.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.telteno.ms.AppState;
import com.telteno.ms.settings.ApplicationSettings.Key;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import app.scan.MessageCallback;

@RunWith(RobolectricTestRunner.class)
public class ApplicationSettingsTest {

    @Before
    public void restart() {
        AppState.restart();
    }

    @Test
    public void readsDefaultsWritesAndKeepsValuesAcrossRestart() {
        ApplicationSettings settings = ApplicationSettings.getInstance();
        // Unset keys give their defaults, for example scan frequency 2 and the all-operators
        // network choice stored as its ordinal.
        assertTrue(settings.getBoolean(Key.ENABLE_BROWSING_PROTECTION));
        assertFalse(settings.getBoolean(Key.IS_INITIAL_EULA_ACCEPTED));
        assertEquals(2, settings.getInt(Key.SCAN_FREQUENCY));
        assertEquals(ApplicationSettings.NetworkToUseType.ALL_OPERATORS.ordinal(), settings.getInt(Key.NETWORK_TO_USE));
        assertEquals("YOUR_TENANT_ID", settings.getString(Key.TENANT_ID));
        // An unset date reads as EPOCH_DATE, while an unset string reads as null.
        assertEquals(ApplicationSettings.EPOCH_DATE, settings.getDate(Key.LAST_UPDATE_DATE));
        assertNull(settings.getString(Key.EMAIL_ADDRESS));

        Date scan = new Date(1700000000000L);
        settings.setInitialEulaAccepted();
        settings.setLastFullScanDate(scan);
        settings.setHuaweiUltraBatteryShownTime(42L);
        HashSet<String> networks = new HashSet<>(Arrays.asList("home", "work"));
        // Collections are stored with an explicit Gson Type; the set is written with
        // UpdatedNetworksType and read back with SavedNetworksType, so both must describe
        // compatible types for the equality to hold.
        settings.set(Key.CONFIGURED_WIFI_NETWORK_SSIDS, networks, new ApplicationSettings.UpdatedNetworksType(settings).getType());

        // A restart here proves the values were persisted, not just held in memory.
        AppState.restart();
        ApplicationSettings again = ApplicationSettings.getInstance();
        assertTrue(again.getBoolean(Key.IS_INITIAL_EULA_ACCEPTED));
        assertEquals(scan, again.getDate(Key.LAST_FULL_SCAN_DATE));
        assertEquals(42L, again.getLong(Key.HUAWEI_ULTRA_BATTERY_SHOWN_TIME));
        assertEquals(networks, again.get(Key.CONFIGURED_WIFI_NETWORK_SSIDS, new ApplicationSettings.SavedNetworksType(again).getType()));
    }

    @Test
    public void tellsListenersOfChangedKeysOnly() {
        ApplicationSettings settings = ApplicationSettings.getInstance();
        List<Object> heard = new ArrayList<>();
        MessageCallback listener = heard::add;
        // Adding the same listener twice reports false the second time, so it is notified only
        // once.
        assertTrue(settings.addListener(listener));
        assertFalse(settings.addListener(listener));

        // Only the first setInfectionStatus(true) counts as a change; the repeat and
        // setPromotionMessageUrlLaunched(false) notify nothing, so heard holds just
        // INFECTION_STATUS.
        settings.setInfectionStatus(true);
        settings.setInfectionStatus(true);
        settings.setPromotionMessageUrlLaunched(false);
        assertEquals(Arrays.asList((Object) Key.INFECTION_STATUS), heard);

        // After removal the listener hears nothing, so heard stays at one entry.
        assertTrue(settings.removeListener(listener));
        settings.setInfectionStatus(false);
        assertEquals(1, heard.size());
    }

    @Test
    public void batchLandsWholeOrNotAtAll() {
        ApplicationSettings settings = ApplicationSettings.getInstance();
        // A value put inside a batch is discarded by rollback, leaving the key unset.
        settings.beginBatch();
        settings.put(Key.EMAIL_ADDRESS, "a@example.com");
        settings.rollbackBatch();
        assertNull(settings.getString(Key.EMAIL_ADDRESS));

        // Writes hash, salt and password type together and reports success; the type records the
        // remote-settings format as its ordinal.
        assertTrue(settings.setSharedMasterPassword("hash", "salt"));
        assertEquals("hash", settings.getString(Key.SHARED_MASTER_PASSWORD));
        assertEquals("salt", settings.getString(Key.SHARED_MASTER_PASSWORD_SALT));
        assertEquals(ApplicationSettings.SharedPasswordType.PASSWORD_TYPE_REMOTE_SETTINGS_FORMAT.ordinal(),
                settings.getInt(Key.SHARED_MASTER_PASSWORD_TYPE));
    }

    @Test
    public void migratesTheOldSettingsDatabaseAndDeletesIt() {
        Context context = RuntimeEnvironment.getApplication();
        // The old database is built by hand: a settings table mapping each key's numeric code to
        // its value as text.
        try (SQLiteDatabase db = context.openOrCreateDatabase("FsmsSettings.db", 0, null)) {
            db.execSQL("CREATE TABLE settings (key INTEGER PRIMARY KEY, value TEXT)");
            db.execSQL("INSERT INTO settings VALUES (?, ?)", new Object[] {Key.EMAIL_ADDRESS.getCode(), "old@example.com"});
            // SCAN_DAY is stored as the text "3" and must read back as the int 3.
            db.execSQL("INSERT INTO settings VALUES (?, ?)", new Object[] {Key.SCAN_DAY.getCode(), "3"});
        }

        // The first getInstance after the restart finds the old database, copies its rows into the
        // settings and deletes the file.
        ApplicationSettings settings = ApplicationSettings.getInstance();
        assertEquals("old@example.com", settings.getString(Key.EMAIL_ADDRESS));
        assertEquals(3, settings.getInt(Key.SCAN_DAY));
        // The old database is gone, so the migration runs only once.
        assertFalse(Arrays.asList(context.databaseList()).contains("FsmsSettings.db"));
    }
}
