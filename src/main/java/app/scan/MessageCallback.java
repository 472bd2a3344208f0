/*
 * Single-method listener for a changed setting key.
 */
package app.scan;

/**
 * Hears of a settings change; the argument is the key that changed.
 */
public interface MessageCallback {
    void onSettingChanged(Object key);
}
