package app.scan;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.R;

import com.telteno.antitheft.SoundAlarmService;
import com.telteno.antitheft.receiver.OnSdCardMountedReceiver;
import com.telteno.common.PackageUtility;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.ui.SettingChangedNotificationActivity;

/**
 * Provider for all activities related to anti theft: routes requests to one of
 * the modules.
 */
public final class AntiTheftManager implements LockStateManager.StateListener {
    private static AntiTheftManager INSTANCE = new AntiTheftManager();

    /**
     * Field for device security locking procedure.
     */
    private LockStateManager lockState = null;

    /**
     * Field for the lazily created registration store.
     */
    private R.con configStore = null;

    /**
     * Field for the lazily created preference store.
     */
    private R.if_ preferenceStore = null;

    /**
     * Determine if antitheft is enabled/activated.
     */
    public boolean enabled = false;

    private boolean pendingLock = false;

    /**
     * If the location provider watcher was registered at activation.
     */
    private boolean lockActive = false;

    /**
     * Application context for the process.
     */
    public final Context context = MobileSecurityApplication.getContext();

    /**
     * Field for the content resolver.
     */
    final ContentResolver contentResolver = this.context.getContentResolver();

    private AntiTheftManager() {
    }

    /**
     * Start implementation of anti theft functions.
     * 
     * @return true in case of start succeeded, else false
     */
    public synchronized boolean activate() {
        // Registering the SMS handler first lets commands arrive as soon as activation starts.
        MessageService.getInstance().getDispatcher().addHandler(SmsCommandHandler.getInstance());
        setSoundAlarmServiceEnabled(true);
        // when Finder is enabled, track the secure state and location providers
        final ProtectionFeature finder = ProtectionFeature.FINDER;
        final Context ctx = this.context;
        final boolean shouldEnableCheck = ctx.getResources().getBoolean(finder.enabledResId)
                || ctx.getResources().getBoolean(finder.secondaryResId);
        // lockActive records that the watcher was registered here so deactivate unregisters it
        // only in that case.
        if (shouldEnableCheck) {
            // Refreshes without notifying listeners, so activation itself never triggers the
            // insecure-state prompt.
            INSTANCE.getLockState().refreshDeviceSecure(false);
            LocationProviderWatcher.getInstance(this.context).register();
            this.lockActive = true;
        }
        return true;
    }

    /**
     * Stop implementation of anti theft functions.
     */
    public synchronized void deactivate() {
        if (this.lockActive) {
            LocationProviderWatcher.getInstance(this.context).unregister();
            this.lockActive = false;
        }
        // Unregistered unconditionally, since applyLockTimeout may have registered it
        // independently of activation.
        UserPresentReceiver.unregister(this.context);

        setSoundAlarmServiceEnabled(false);
        MessageService.getInstance().getDispatcher().removeHandler(SmsCommandHandler.getInstance());
    }

    public boolean isCommandSupported(AntiTheftSettings.Command command) {
        boolean isSupported;
        switch (command) {
        case COMMAND_LOCATE:
            isSupported = new R.aux(context).isLocationEnabled();
            break;
        case COMMAND_ALARM:
            isSupported = true;
            break;
        case COMMAND_WIPE:
        case COMMAND_LOCK:
            // Lock and wipe need an active device admin; when the URL string is non-empty they
            // also need the device to be secure.
            ActivationState.loadState();
            final boolean hasActivateUrl = !"https://portal.example/activate/v2/".isEmpty();
            final boolean isEmmSupported = !hasActivateUrl || getLockState().isDeviceSecure();
            isSupported = DeviceAdminHelper.getInstance().isAdminEnabled() && isEmmSupported;
            break;
        default:
            Object[] array = new Object[1];
            array[0] = command;

            isSupported = false;
            break;
        }
        Object[] array = new Object[2];
        array[0] = command;
        array[1] = isSupported;
        return isSupported;
    }

    /**
     * Get command manager.
     * 
     * @return command manager
     */
    public synchronized AntiTheftSettings getCommands() {
        return AntiTheftSettings.getInstance();
    }

    /**
     * Get lock state accessor.
     * 
     * @return lock state accessor
     */
    public synchronized LockStateManager getLockState() {
        // Lazy creation is guarded by the method lock so only one instance is ever handed out.
        if (null == this.lockState) {
            this.lockState = new LockStateManager();
        }
        return this.lockState;
    }

    /**
     * Get accessor to registration parameters.
     * 
     * @return registration parameters accessor
     */
    public synchronized RegistrationListener getConfigStore() {
        if (null == this.configStore) {
            this.configStore = new R.con(this.context);
        }
        return this.configStore;
    }

    /**
     * Get accessor to preferences.
     * 
     * @return preferences accessor
     */
    public synchronized R.if_ getPreferenceStore() {
        if (null == this.preferenceStore) {
            this.preferenceStore = new R.if_(this.context);
        }
        return this.preferenceStore;
    }

    /**
     * Get instance for AntiTheftManager
     * 
     * @return instance
     */
    public static AntiTheftManager getInstance() {
        return INSTANCE;
    }

    /**
     * Alter whether or not to listen changes to sd card state.
     * 
     * @param enable
     *            listen state
     */
    public void setSdCardListening(final boolean enable) {
        // Returns before any listener, receiver or watcher change when anti-theft is disabled.
        if (PackageUtility.isAntiTheftDisabled()) {
            return;
        }

        if (enable) {
            getLockState().addListener(this);
            // The current IMSI is stored only when none was saved, so a later SIM change can be
            // compared with the first recorded value.
            if (AntiTheftSettings.getInstance().getPreviousImsi() == null) {
                String imsi = DeviceIdProvider2.getImsi(MobileSecurityApplication.getContext());
                AntiTheftSettings.getInstance().setPreviousImsi(imsi);
            }
        } else {
            getLockState().removeListener(this);
        }

        final Context ctx = this.context;
        final ComponentName receiver = new ComponentName(this.context, OnSdCardMountedReceiver.class);
        final PackageManager pm = ctx.getPackageManager();
        final int status = enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

        // enable media state change listener.
        if (pm.getComponentEnabledSetting(receiver) != status) {
            pm.setComponentEnabledSetting(receiver, status, PackageManager.DONT_KILL_APP);
        }
        if (enable) {
            LocationProviderWatcher.getInstance(this.context).register();
        } else {
            LocationProviderWatcher.getInstance(this.context).unregister();
        }
    }

    /**
     * Call to activate or deactivate the alarm service.
     * 
     * @param enabled
     *            whether to enable
     */
    private void setSoundAlarmServiceEnabled(final boolean enabled) {
        final Context ctx = this.context;
        final ComponentName service = new ComponentName(this.context, SoundAlarmService.class);
        final PackageManager pm = ctx.getPackageManager();
        final int status = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

        // enable sound alarm service
        if (pm.getComponentEnabledSetting(service) != status) {
            pm.setComponentEnabledSetting(service, status, PackageManager.DONT_KILL_APP);
        }
    }

    @Override
    public void onSecureStateChanged(boolean secure) {
        // Only transitions to insecure prompt the user; becoming secure does nothing.
        if (!secure) {
            // Device changed to insecure state, prompt the user for password
            final Context ctx = this.context;
            final ProtectionFeature finder = ProtectionFeature.FINDER;
            final boolean showAs3rdOption = ctx.getResources().getBoolean(finder.enabledResId)
                    || ctx.getResources().getBoolean(finder.secondaryResId);
            // 0 = no feature, 2 = Finder
            int featureType = 0;
            // With Finder on, the prompt appears only if the lock command is enabled; featureType
            // 2 then selects the Finder wording.
            if (showAs3rdOption) {
                if (!getCommands().getEnabledCommands().contains(AntiTheftSettings.Command.COMMAND_LOCK)) {
                    return;
                }
                featureType = 2;
            }

            final Intent intent = new Intent(this.context, SettingChangedNotificationActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("extra_setting_notification_type", 50001);
            intent.putExtra("extra_setting_notification_feature_type", featureType);
            this.context.startActivity(intent);
        }
    }

}
