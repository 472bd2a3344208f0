package app.scan;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.ArrayList;

/**
 * Manager for the device secure state and device password.
 */
public final class LockStateManager {
    /**
     * Field for maximum password length accepted by the device. Longer
     * passwords will be truncated.
     */
    private final int maxPasswordLength = 16;

    public final Context context;

    /**
     * Implement this interface to get notified of state changes.
     */
    public interface StateListener {
        /**
         * True when state changes to secure, false when state changes to
         * insecure.
         * 
         * @param secure
         *            true or false depending on security level
         */
        void onSecureStateChanged(boolean secure);
    }

    /**
     * Device secure state: true if secured, false if not. We assume anything is
     * insecure until explicitly confirmed to be secure.
     */
    private volatile boolean deviceSecure = false;

    /**
     * Registered receivers, if any.
     */
    private ArrayList<StateListener> listeners = new ArrayList<StateListener>();

    /**
     * Public default constructor for LockStateManager
     */
    public LockStateManager() {
        this.context = MobileSecurityApplication.getContext();
    }

    /**
     * Refreshes and returns the device secure state.
     * 
     * @return true if the device is secured, else false
     */
    public synchronized boolean isDeviceSecure() {
        refreshDeviceSecure(false);
        return this.deviceSecure;
    }

    /**
     * Re-read the secure state.
     * 
     * @param notify
     *            if state is changed then notification to this be done or not
     */
    public synchronized void refreshDeviceSecure(final boolean notify) {
        DeviceAdminHelper helper = DeviceAdminHelper.getInstance();
        boolean oldState = this.deviceSecure;
        // Without device admin the state is forced insecure, whether or not a password exists.
        if (helper.isAdminEnabled()) {
            this.deviceSecure = helper.isPasswordSet(this.context);
        } else {
            // missing device admin
            this.deviceSecure = false;
        }
        // Listeners are called only on a real change and only when asked.
        if (oldState != this.deviceSecure && notify) {
            // secure state was really changed, notify listeners
            notifyListeners();
        }
    }

    /**
     * Register callback for receiving lock state changes. If the listener
     * already is in the list it will not be added.
     * 
     * @param listener
     *            StateListener
     */
    public synchronized void addListener(final StateListener listener) {
        // Null and duplicate listeners are ignored, so each listener is notified once per change.
        if (!this.listeners.contains(listener) && null != listener) {
            this.listeners.add(listener);
        }
    }

    /**
     * Unregister listener for a (password change) callback.
     * 
     * @param listener
     *            StateListener
     */
    public synchronized void removeListener(final StateListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Notify listeners.
     */
    private synchronized void notifyListeners() {
        for (StateListener registered : this.listeners) {
            registered.onSecureStateChanged(this.deviceSecure);
        }
    }

    /**
     * Tell OS to display the set new password activity.
     * 
     * @param context
     *            application context
     * @return true if succeeded, false if failed
     */
    public static boolean startSetPasswordActivity(Context context) {
        boolean result = true;
        try {
            context.startActivity(new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD));
        } catch (SecurityException e) {
            result = false;
        }
        return result;
    }

    /**
     * Reset the device password. This function fails if the device already has
     * a password.
     * 
     * @param password
     *            password to set
     * @return true if password was indeed changed, else false
     */
    public boolean resetPassword(final String password) {
        boolean result = false;
        DeviceAdminHelper helper = DeviceAdminHelper.getInstance();
        // Refuses when the device is already secure; the state is refreshed first.
        if (helper.isAdminEnabled() && !isDeviceSecure()) {
            try {
                // some security checks must be lowered before the call can go
                // through.
                helper.devicePolicyManager.setPasswordMinimumLength(helper.adminComponent, 0);
                helper.devicePolicyManager.setPasswordQuality(helper.adminComponent,
                        DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
                try {
                    helper.devicePolicyManager.resetPassword("", DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
                } catch (SecurityException e) {
                    // ignored, the real password is set below
                }
                // Passwords longer than 16 characters are cut, e.g. a 20-character password keeps
                // its first 16; a null password throws here.
                final String passwordShort = password.substring(0, Math.min(maxPasswordLength, password.length()));
                result = helper.devicePolicyManager.resetPassword(passwordShort,
                        DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
                this.deviceSecure = result;
            } catch (SecurityException e) {
                // password reset was refused
            }
        }
        return result;
    }
}
