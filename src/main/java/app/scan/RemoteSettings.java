/*
 * Holds one enum of remote setting names and no state.
 */
package app.scan;

/**
 * Names of the remote settings that features read.
 */
public final class RemoteSettings {

    private RemoteSettings() {
    }

    public enum SettingKey {
        ENABLE_REMOTE_ANTITHEFT
    }
}
