/*
 * Robolectric tests of ParentalControlSettings that check its defaults, that each change notifies
 * listeners and survives an AppState.restart, how remotely applied flags depend on the sign-in
 * flag, and that getting the instance deletes the legacy SQLite database file. Each test starts
 * from AppState.restart, and the first restarts again midway so that a new instance must read back
 * the stored values.
 */
package com.telteno.parentalcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.telteno.ms.AppState;
import com.telteno.ms.reputation.OrspCommon.OrspCategory;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.parentalcontrol.ParentalControlSettings.ParentalControlKey;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ParentalControlSettingsTest {

    @Before
    public void restart() {
        AppState.restart();
    }

    @Test
    public void keepsEnableFlagAndCategoryFlags() {
        ParentalControlSettings settings = ParentalControlSettings.getInstance();
        List<Object> heard = new ArrayList<>();
        // Records what each listener call passes, in call order, so the list below can show which
        // key each setter reports.
        settings.addListener(heard::add);
        assertFalse(settings.isParentalControlEnabled());
        assertEquals(1, settings.getInt(ParentalControlKey.SETTINGS_VERSION));
        assertEquals(0, settings.getValue(OrspCategory.ADULT.code));
        assertEquals(1, settings.getValue(OrspCategory.NEWS.code));
        // An unknown category gives -1, not a default 0 or 1.
        assertEquals(-1, settings.getValue("no-such-category"));

        settings.setParentalControlEnabled(true);
        settings.putFlag(OrspCategory.NEWS.code, false);
        settings.putFlag(OrspCategory.ADULT.code, true);
        settings.putFlag("new-category", false);
        // The enable switch reports PARENTAL_CONTROL_ENABLED, and each of the three category
        // writes reports CATEGORY_SETTINGS, including the write for a category that has no
        // default.
        assertEquals(Arrays.asList((Object) ParentalControlKey.PARENTAL_CONTROL_ENABLED,
                ParentalControlKey.CATEGORY_SETTINGS, ParentalControlKey.CATEGORY_SETTINGS,
                ParentalControlKey.CATEGORY_SETTINGS), heard);

        AppState.restart();
        ParentalControlSettings again = ParentalControlSettings.getInstance();
        assertTrue(again.isParentalControlEnabled());
        // putFlag with false stored 0, and 0 means blocked: NEWS and new-category are in the
        // blocked list below, while ADULT, set to true, is not.
        assertEquals(0, again.getValue("new-category"));
        List<String> blocked = again.getBlockedCategories();
        assertTrue(blocked.contains(OrspCategory.NEWS.code));
        assertTrue(blocked.contains("new-category"));
        assertFalse(blocked.contains(OrspCategory.ADULT.code));
        // Worked count: the 18 blocked entries are NEWS and new-category plus 16 other default
        // categories that start at 0; ADULT, the one other default at 0, was set to true.
        assertEquals(18, blocked.size());
    }

    @Test
    public void remoteFlagsReplaceTheLocalOnesAfterSignIn() {
        ParentalControlSettings settings = ParentalControlSettings.getInstance();
        Map<String, Boolean> remote = new HashMap<>();
        remote.put(OrspCategory.GAMBLING.code, false);
        remote.put(OrspCategory.ADULT.code, true);
        // After applyFlags the local category statuses read empty, and nothing is blocked while
        // the sign-in flag is unset, even though the remote map sets GAMBLING to false.
        assertTrue(settings.applyFlags(true, remote));
        assertTrue(settings.getBoolean(ParentalControlKey.CATEGORY_CONTROL_ENABLED));
        assertTrue(settings.getCategoryStatuses().isEmpty());
        assertTrue(settings.getBlockedCategories().isEmpty());

        ApplicationSettings.getInstance().put(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING, true);
        // The same instance, with no restart, now gives the remote result, so the blocked list is
        // worked out at call time: GAMBLING, sent as false, is blocked, and ADULT, sent as true,
        // is not.
        assertEquals(Arrays.asList(OrspCategory.GAMBLING.code), settings.getBlockedCategories());
    }

    @Test
    public void clearsTheLegacyDatabase() {
        Context context = RuntimeEnvironment.getApplication();
        // Makes the legacy file hold one table so there is a real database to delete;
        // try-with-resources closes it before getInstance runs.
        try (SQLiteDatabase db = context.openOrCreateDatabase("ParentalControlSettings.db", 0, null)) {
            db.execSQL("CREATE TABLE rules (name TEXT)");
        }
        ParentalControlSettings.getInstance();
        // databaseList names the files in the app's database folder, so the name's absence shows
        // that the file itself was removed.
        assertFalse(Arrays.asList(context.databaseList()).contains("ParentalControlSettings.db"));
    }
}
