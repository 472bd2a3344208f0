/*
 * Caches whether a licence state exists in a static flag that loadState fills from
 * FsmsUpdateInformation, and answers the other licence questions straight from the stored
 * settings. isActivated only reflects the last loadState, so callers must load the state before
 * relying on it.
 */
package app.scan;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;

/**
 * Whether the app has been activated, that is, whether a licence state is stored.
 */
public final class ActivationState {
    /**
     * Stays false until loadState runs; volatile so that a load on one thread is seen by readers
     * on others.
     */
    private static volatile boolean activated;

    private ActivationState() {
    }

    public static void loadState() {
        // Any state other than ServiceState.Undefined counts as activated.
        activated = FsmsUpdateInformation.getInstance(MobileSecurityApplication.getContext()).getState() != ServiceState.Undefined;
    }

    public static boolean isActivated() {
        return activated;
    }

    /**
     * Whether the licence is a multi-device one that the account portal manages: the account
     * sign-in stored its licence id.
     */
    public static boolean isMultiDevice() {
        // Unlike isActivated, this reads the stored setting on every call, so it changes as soon
        // as the licence id is stored or removed.
        return !android.text.TextUtils.isEmpty(com.telteno.ms.settings.ApplicationSettings.getInstance()
                .getString(com.telteno.ms.settings.ApplicationSettings.Key.SAFE_LICENSE_UUID));
    }

    /**
     * Records that the user took the sidegrade offer (the switch to the other product), in the
     * app's private preferences "activation_state" under "sidegrade_clicked", with the time.
     */
    public static void markSidegradeClicked() {
        // Each call overwrites the time, so only the most recent click is kept; apply writes to
        // disk in the background.
        MobileSecurityApplication.getContext()
                .getSharedPreferences("activation_state", android.content.Context.MODE_PRIVATE)
                .edit()
                .putLong("sidegrade_clicked", System.currentTimeMillis())
                .apply();
    }
}
