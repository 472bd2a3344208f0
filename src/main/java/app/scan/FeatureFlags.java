/*
 * A lazily created singleton holding the application context and resources, plus static checks
 * that read stored state on every call. Activation lives in ActivationState and is reloaded
 * through refresh both when the instance is first built and on each isActivated call, so a licence
 * stored in the meantime is seen. The Safe checks read ApplicationSettings keys directly and need
 * no instance.
 */
package app.scan;

import android.content.Context;
import android.content.res.Resources;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ServiceState;

/**
 * The activation-dependent switches of the product: whether this installation has been activated
 * (a licence state was received from the licence server) and whether the subscribe page may be
 * offered, plus the context and resources that hold the build's product configuration. The
 * activation itself is kept by ActivationState; this class reads it fresh.
 */
public final class FeatureFlags {
    /**
     * Created once under the class lock in getInstance and never replaced.
     */
    private static FeatureFlags instance = null;

    /** The application context, for code that has no context of its own. */
    public final Context context;

    /** The application's resources, which hold the build's product configuration arrays. */
    public final Resources resources;

    private FeatureFlags(Context context) {
        this.context = context;
        this.resources = context.getResources();
    }

    public static synchronized FeatureFlags getInstance() {
        if (instance == null) {
            instance = new FeatureFlags(MobileSecurityApplication.getContext());
            // The first getInstance also loads the activation state into ActivationState.
            refresh();
        }
        return instance;
    }

    /** Reads the activation again from the stored licence state. */
    public static void refresh() {
        ActivationState.loadState();
    }

    /** Whether a Safe subscription code has been provisioned to this device. */
    public static boolean isProvisioned() {
        return !android.text.TextUtils.isEmpty(com.telteno.ms.settings.ApplicationSettings.getInstance()
                .getString(com.telteno.ms.settings.ApplicationSettings.Key.SAFE_ACTIVATION_CODE));
    }

    /** True when a licence state has been received, whatever that state is. */
    public static boolean isActivated() {
        // The state is reloaded before each read, so the answer never comes from a stale load.
        refresh();
        return ActivationState.isActivated();
    }

    /**
     * Whether the subscribe (upgrade) page may be offered. Not before activation, where the user
     * must activate first, and not for a running subscription, which renews by itself. Every other
     * state, lapsed ones included, may buy or extend.
     */
    public static boolean shouldShowUpgrade(ServiceStateInfo info, ServiceState state) {
        // Missing input of any kind refuses the page.
        if (info == null || info.level == null || state == null) {
            return false;
        }
        if (state == ServiceState.Undefined || state == ServiceState.Subscribed) {
            return false;
        }
        // Example: a state other than Undefined and Subscribed with level NotActivated gives
        // false, while the same state with any other defined level gives true.
        return info.level != ServiceStateInfo.StatusLevel.Undefined
                && info.level != ServiceStateInfo.StatusLevel.NotActivated;
    }

    /**
     * Whether the Safe home page (the account portal's home) is off. The portal's home needs a
     * signed-in account, as SafeLoginLauncher's homepage flow does, so it is off while no account
     * user is stored.
     */
    public static boolean isSafeHomeDisabled() {
        // An empty stored UUID counts the same as no UUID at all.
        return android.text.TextUtils.isEmpty(com.telteno.ms.settings.ApplicationSettings.getInstance()
                .getString(com.telteno.ms.settings.ApplicationSettings.Key.SAFE_USER_UUID));
    }
}
