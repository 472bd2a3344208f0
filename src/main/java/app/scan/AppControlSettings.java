/*
 * Holds the persisted application-control settings keyed by SettingKey; it is built from the
 * application instance, a fixed storage identifier and a map of default values.
 */
package app.scan;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.HashMap;

final class AppControlSettings extends SettingsBase<SettingKey> {
   AppControlSettings() {
      super(MobileSecurityApplication.getInstance(), "42c9cb94-d5a8-49a6-82a1-2c158122edbc", new HashMap<SettingKey, Object>() {
         {
            // Defaults leave control and time limits off, turn blocking of new apps on, record no
            // consent and start with zero ad-hoc time; SETTINGS_VERSION is 1.
            this.put(SettingKey.SETTINGS_VERSION, 1);
            SettingKey key = SettingKey.APPLICATION_CONTROL_ENABLED;
            MobileSecurityApplication.getInstance();
            this.put(key, false);
            this.put(SettingKey.TIME_LIMITS_ENABLED, false);
            this.put(SettingKey.FORCE_REFRESH_APPS, false);
            this.put(SettingKey.AD_HOC_TIME, 0);
            this.put(SettingKey.MALFUNCTION_STATUS, false);
            this.put(SettingKey.BLOCK_NEW_APPS, true);
            this.put(SettingKey.HAS_APP_CONTROL_CONSENT, false);
            this.put(SettingKey.REMOTE_APP_CONTROL_ENABLED, false);
            this.put(SettingKey.REMOVE_UNINSTALLED_APPLICATIONS_FROM_DATABASE, false);
         }
      });
   }
}
