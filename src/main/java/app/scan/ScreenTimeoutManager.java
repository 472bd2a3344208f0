package app.scan;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.lang.Runnable;

/**
 * Controller for device lock timeouts. This takes care of temporarily
 * decreasing the device lock timeout, locking the device and restoring the
 * original timeout settings.
 */
public final class ScreenTimeoutManager {
    private static ScreenTimeoutManager INSTANCE = new ScreenTimeoutManager();

    /**
     * Device inactivity lock timeout in settings.
     */
    private final String settingName = "inactivity_time";

    /**
     * That setting value if disabled.
     */
    private final String disabledValue = "0";

    /**
     * Field for saved inactivity setting value. We should restore the value to
     * this, not to /any/ value.
     */
    private String savedInactivitySetting;

    /**
     * Field for time to poll the lock settings for.
     */
    private final int pollIntervalMs = 20;

    /**
     * Minimum time to lock used to lock the device immediately.
     */
    private final int lockTimeoutValue = 1;

    /**
     * Original time to lock, null if it was not changed.
     */
    private Long originalTimeout;

    /**
     * If we're currently waiting for lock or locked.
     */
    private volatile boolean deviceLocked;

    /**
     * If a lock runnable is posted and has not locked yet.
     */
    private boolean lockPending;

    private final Context context;

    private final Handler handler;

    /**
     * Default constructor.
     */
    private ScreenTimeoutManager() {
        context = MobileSecurityApplication.getContext();
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Get instance of ScreenTimeoutManager
     * 
     * @return instance
     */
    public static ScreenTimeoutManager getInstance() {
        return INSTANCE;
    }

    public synchronized boolean isDeviceLocked() {
        return deviceLocked;
    }

    public synchronized void onUnlocked() {
        deviceLocked = false;
        UserPresentReceiver.unregister(MobileSecurityApplication.getContext());
    }

    public synchronized void applyLockTimeout() {
        // A lock runnable still pending keeps the values it will restore.
        if (lockPending) {
            return;
        }

        // Both restore values are cleared first so a skipped or failed step never restores stale
        // values from an earlier run.
        originalTimeout = null;
        savedInactivitySetting = null;

        // A lock already pending or in effect is not restarted.
        if (deviceLocked) {
            return;
        }

        final DeviceAdminHelper helper = DeviceAdminHelper.getInstance();
        if (!helper.isAdminEnabled()) {
            return;
        }

        // minimum safe timeout
        try {
            long existingTimeout = helper.devicePolicyManager.getMaximumTimeToLock(helper.adminComponent);
            // is the existing timeout already low? In that case do not try to
            // restore it.
            if (existingTimeout != lockTimeoutValue && existingTimeout != 0) {
                originalTimeout = existingTimeout;
                helper.devicePolicyManager.setMaximumTimeToLock(helper.adminComponent, lockTimeoutValue);
            }
        } catch (SecurityException e) {
            // setting maximum time to lock failed
            originalTimeout = null;
        }

        // disable screen time out settings.
        final AntiTheftManager manager = AntiTheftManager.getInstance();
        savedInactivitySetting = null;
        try {
            savedInactivitySetting = Settings.System.getString(manager.contentResolver, settingName);
            // An already-disabled setting is not recorded, so the runnable will not write it back.
            if (savedInactivitySetting != null && savedInactivitySetting.equals(disabledValue)) {
                // it is disabled already.
                savedInactivitySetting = null;
            }
            if (savedInactivitySetting != null) {
                if (!Settings.System.putString(manager.contentResolver, settingName, disabledValue)) {
                    savedInactivitySetting = null;
                }
            }
        } catch (Exception e) {
            savedInactivitySetting = null;
        }

        // Removing before posting keeps at most one pending lock runnable.
        handler.removeCallbacks(lockRunnable);
        handler.post(lockRunnable);
        lockPending = true;

        // For devices with 'lock' capability, register the user present
        // receiver
        final Context ctx = MobileSecurityApplication.getContext();
        final AntiTheftManager antitheft = AntiTheftManager.getInstance();
        final boolean isLockCapable = antitheft.getCommands().getEnabledCommands()
                .contains(AntiTheftSettings.Command.COMMAND_LOCK)
                && antitheft.isCommandSupported(AntiTheftSettings.Command.COMMAND_LOCK);
        if (isLockCapable) {
            UserPresentReceiver.register(ctx);
        }
    }

    /**
     * Waits until the minimum lock timeout is in effect, locks the device and
     * restores the saved timeout settings.
     */
    private final Runnable lockRunnable = new Runnable() {
        @Override
        public void run() {
            // Locks on the manager so the saved values cannot change while a lock is applied and
            // restored.
            synchronized (ScreenTimeoutManager.this) {
                final AntiTheftManager manager = AntiTheftManager.getInstance();
                final DeviceAdminHelper helper = DeviceAdminHelper.getInstance();
                try {
                    // keep polling until the lock and screen timeouts are at
                    // their minimum.
                    String inactivityTime = Settings.System.getString(manager.contentResolver, settingName);
                    // Polls every 20 ms until the settings that were written reach their minimums;
                    // a maximum time of 0 stops polling and locks at once.
                    if ((originalTimeout != null
                            && helper.devicePolicyManager.getMaximumTimeToLock(helper.adminComponent) != lockTimeoutValue
                            || savedInactivitySetting != null
                            && inactivityTime != null && !inactivityTime.equals(disabledValue))
                            && helper.devicePolicyManager.getMaximumTimeToLock(helper.adminComponent) != 0) {
                        handler.postDelayed(lockRunnable, pollIntervalMs);
                        return;
                    }
                } catch (SecurityException e) {
                    // cannot read the values. try to lock anyway.
                }
                lockPending = false;
                try {
                    deviceLocked = helper.lockDevice();
                    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(
                            new Intent("telteno.CustomBroadcastIntent.device_locking_complete"));
                } catch (SecurityException e) {
                    // device admin was probably disabled.
                }
                // Settings are restored after locking, so the user's own timeouts return once the
                // device is locked.
                if (savedInactivitySetting != null && savedInactivitySetting.length() > 0) {
                    // reset the user's screen timeout setting.
                    try {
                        String inactivityValue = savedInactivitySetting;
                        Settings.System.putString(manager.contentResolver, settingName, inactivityValue);
                    } catch (Exception e) {
                        // screen timeout could not be restored
                    }
                    savedInactivitySetting = null;
                }
                if (originalTimeout != null) {
                    try {
                        // attempt to restore original timeout.
                        long timeoutValue = originalTimeout.longValue();
                        helper.devicePolicyManager.setMaximumTimeToLock(helper.adminComponent, timeoutValue);
                    } catch (SecurityException e) {
                        // original timeout could not be restored
                    }
                }
            }
        }
    };

    /**
     * Applies the lock timeout again after the delay.
     */
    private final Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            applyLockTimeout();
        }
    };

    /**
     * Posts applyLockTimeout once after four seconds; repeated calls queue repeated runs.
     */
    public synchronized void scheduleRestore() {
        // run again after four seconds
        handler.postDelayed(resetRunnable, 4000L);
    }

}
