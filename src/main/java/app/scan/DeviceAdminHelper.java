package app.scan;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.telteno.antitheft.receiver.OnDeviceAdminActionReceiver;
import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.List;

/**
 * Helper functions related to administering device for protection purposes.
 */
public final class DeviceAdminHelper {
    private static DeviceAdminHelper INSTANCE = new DeviceAdminHelper();

    /**
     * The component name of the administrator.
     */
    public final ComponentName adminComponent;

    /**
     * The device policy manager.
     */
    public final DevicePolicyManager devicePolicyManager;

    /**
     * Get instance for DeviceAdminHelper
     * 
     * @return instance
     */
    public static DeviceAdminHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Build intent for adding new device admin. Caller is expected to start
     * activity with the intent.
     * 
     * @param description
     *            user readable rationale/description for taking admin rights
     * @param sendBroadcast
     *            whether to send the device admin query broadcast
     * @param activity
     *            activity to use for sending broadcast intent
     * @return intent to add new device admin
     */
    public Intent buildAddAdminIntent(final String description, final boolean sendBroadcast, Activity activity) {
        if (sendBroadcast) {
            activity.sendBroadcast(new Intent("telteno.CustomBroadcastIntent.device_admin_query"));
        }
        final Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, this.adminComponent);
        if (null != description) {
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, description);
        }
        // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the admin prompt out of the back stack and the
        // recents list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        return intent;
    }

    /**
     * Show request to take admin rights.
     * 
     * @param activity
     *            activity to use
     * @param requestCode
     *            request code
     * @param sendBroadcast
     *            whether to send the device admin query broadcast
     * @param featureType
     *            2 for Finder, anything else for Security
     */
    public void requestAdminPermission(final Activity activity, final int requestCode, final boolean sendBroadcast,
            final int featureType) {
        // Nothing is shown when admin rights are already active.
        if (!isAdminEnabled()) {
            String reason;
            switch (featureType) {
            case 2:
                reason = activity.getString(2131755353, "Finder");
                break;
            default:
                reason = activity.getString(2131755538, "Security");
                break;
            }
            activity.startActivityForResult(buildAddAdminIntent(reason, sendBroadcast, activity), requestCode);
        }
    }

    /**
     * Determine if device administrator is enabled.
     * 
     * @return true if enabled, else false
     */
    public boolean isAdminEnabled() {
        final boolean isAdminActive = devicePolicyManager.isAdminActive(adminComponent);
        if (isAdminActive) {
            // isAdminActive alone is not trusted: the component must also appear in the active
            // admin list, and otherwise it is removed and reported as disabled.
            final List<ComponentName> admins = devicePolicyManager.getActiveAdmins();
            if (admins == null) {
                // remove this device administrator
                try {
                    devicePolicyManager.removeActiveAdmin(adminComponent);
                } catch (final SecurityException se) {
                    // device admin removal fails
                }
                return false;
            }

            // internal validity check
            for (ComponentName admin : admins) {
                if (admin.equals(this.adminComponent)) {
                    // really enabled
                    return true;
                }
            }
            try {
                devicePolicyManager.removeActiveAdmin(adminComponent);
            } catch (final SecurityException se) {
                // device admin removal fails
            }
            return false;
        }
        return false;
    }

    /**
     * Lock the device.
     * 
     * @return true/false if locked or not for some reason
     */
    boolean lockDevice() {
        final AntiTheftManager manager = AntiTheftManager.getInstance();
        final LockStateManager stateManager = manager.getLockState();
        // The device is locked only when a password is set; without one this returns false and
        // lockNow is never called.
        boolean result = stateManager.isDeviceSecure();
        if (result) {
            this.devicePolicyManager.lockNow();
            // give the device a moment to lock
            try {
                // Blocks the calling thread for 200 ms, which is the main thread when called from
                // the lock runnable.
                Thread.sleep(200);
            } catch (InterruptedException ex) {
                // do nothing
            }
            result = true;
        }
        return result;
    }

    /**
     * Gets if password is set properly. Use this to check if you need to set a
     * password in case password was removed
     * 
     * @param context
     *            Context is reqd only for version above M
     * @return true/false if password is set
     */
    public boolean isPasswordSet(Context context) {
        // From API 23 the keyguard answers directly; a null context or keyguard is logged and
        // counts as not secure.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context != null) {
                // get keyguard manager
                KeyguardManager manager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                if (manager != null) {
                    return manager.isDeviceSecure();
                } else {
                    // log null error.
                    PendingRequest.log("E", "DeviceAdministrator", "Password couldn't be checked due to null keyguardmanager");
                }
            } else {
                PendingRequest.log("E", "DeviceAdministrator", "Password couldn't be checked due to null context");
            }
            return false;
        } else {
            boolean hasPasswordOrPin;
            final int oldPasswordQuality = devicePolicyManager.getPasswordQuality(adminComponent);
            // Below API 23 the quality is temporarily set to SOMETHING so
            // isActivePasswordSufficient reports whether any password exists, then the old quality
            // is restored.
            if (oldPasswordQuality != DevicePolicyManager.PASSWORD_QUALITY_SOMETHING) {
                // temporarily require just some kind of password for the check
                devicePolicyManager.setPasswordQuality(adminComponent, DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
            }
            // If the check throws IllegalStateException, the password is assumed set.
            hasPasswordOrPin = true;
            try {
                hasPasswordOrPin = devicePolicyManager.isActivePasswordSufficient();
            } catch (IllegalStateException e) {
                // keep the default
            }
            if (oldPasswordQuality != DevicePolicyManager.PASSWORD_QUALITY_SOMETHING) {
                // restore old quality level
                devicePolicyManager.setPasswordQuality(adminComponent, oldPasswordQuality);
            }
            return hasPasswordOrPin;
        }
    }

    /**
     * Private constructor.
     */
    private DeviceAdminHelper() {
        final Context context = MobileSecurityApplication.getContext();
        this.adminComponent = new ComponentName(context, OnDeviceAdminActionReceiver.class);
        this.devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }
}
