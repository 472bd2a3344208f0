/*
 * Ties a remote setting item to the setting keys it belongs to; the base parser rejects every
 * value, and AntiTheftSetting accepts a value when the shared handler's parse returns non-null.
 */
package app.scan;

import com.telteno.ms.settings.remote.FeatureRemoteSettingHandler;

public class FeatureSetting<E> extends FeatureRemoteSettingHandler.RemoteSettingItem<E> {

    public RemoteSettings.SettingKey[] features;

    FeatureSetting(RemoteSettings.SettingKey... settingKeys) {
        this.features = settingKeys;
    }

    @Override
    public boolean parseValue(final String value) {
        return false;
    }

    public static final class AntiTheftSetting extends FeatureSetting<Integer> {

        public AntiTheftSetting() {
            super(RemoteSettings.SettingKey.ENABLE_REMOTE_ANTITHEFT);
        }

        @Override
        public final boolean parseValue(final String xmlContent) {
            // The parse result is stored even when it is null, in which case the call reports
            // failure.
            this.parsedValue = FeatureRemoteSettingHandler.parse(xmlContent);
            return this.parsedValue != null;
        }

    }
}
