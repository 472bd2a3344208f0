/*
 * Checks that AppControlSettings starts from its defaults, and that values put through one
 * instance are read back by a new one.
 */
package app.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppControlSettingsTest {

    @Test
    public void keepsValuesOverDefaults() {
        AppControlSettings settings = new AppControlSettings();
        assertTrue(settings.getBoolean(SettingKey.BLOCK_NEW_APPS));
        assertFalse(settings.getBoolean(SettingKey.APPLICATION_CONTROL_ENABLED));
        assertEquals(0, settings.getInt(SettingKey.AD_HOC_TIME));

        settings.put(SettingKey.AD_HOC_TIME, 45);
        settings.put(SettingKey.BLOCK_NEW_APPS, false);
        // A fresh instance holds no in-memory copy of the puts, so its reads come from storage.
        AppControlSettings again = new AppControlSettings();
        assertEquals(45, again.getInt(SettingKey.AD_HOC_TIME));
        assertFalse(again.getBoolean(SettingKey.BLOCK_NEW_APPS));
    }
}
