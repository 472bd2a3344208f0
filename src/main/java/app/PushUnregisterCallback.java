/*
 * Bridges HttpClient.send and a caller's PushCallback for the unsubscribe request, working on the
 * registrar's preferences and its KEY_DEVICE_TOKEN entry, which register fills.
 */
package app;

import android.content.SharedPreferences;

/**
 * Handles the server's answer to an unsubscribe request: on success the stored device token of
 * the registrar is cleared, then the caller's callback hears the outcome.
 */
public final class PushUnregisterCallback implements PushRegistrar.ResponseHandler {
    private final PushRegistrar registrar;
    private final PushCallback callback;

    public PushUnregisterCallback(PushRegistrar registrar, PushCallback callback) {
        this.registrar = registrar;
        this.callback = callback;
    }

    @Override
    public void onResponse(int statusCode, String body) {
        // Only 2xx counts as success; any other code leaves the stored token in place and is
        // reported as an HttpException with that code.
        if (statusCode >= 200 && statusCode < 300) {
            SharedPreferences.Editor editor = registrar.preferences.edit();
            editor.remove(PushRegistrar.KEY_DEVICE_TOKEN);
            editor.apply();
            // Unsubscribing yields no value, so onSuccess gets null, unlike register, which passes
            // the client id.
            callback.onSuccess(null);
        } else {
            callback.onFailure(new PushRegistrar.HttpException(statusCode, body));
        }
    }

    @Override
    public void onError(Exception error) {
        callback.onFailure(error);
    }
}
