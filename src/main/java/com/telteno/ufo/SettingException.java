/*
 * Unchecked, so the setting lookups that throw it need no throws clause at their callers.
 */
package com.telteno.ufo;

/**
 * Thrown by the scan engine's settings (app.scan.Settings2) for a key that is not one of its
 * settings.
 */
public class SettingException extends RuntimeException {

    public SettingException(String message) {
        super(message);
    }
}
