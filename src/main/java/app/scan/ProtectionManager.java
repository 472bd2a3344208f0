/*
 * A process-wide singleton that starts, tracks and tears down the protection features, and reports
 * a numeric state to registered listeners. startProtection moves the state from -2 to -1 and runs
 * a StartupTask. That task applies each feature through applyFeature and reaches notifyState
 * either directly or through the VirusScanManager callbacks onScanReady and onServiceReady. Later
 * feature toggles arrive through sendFeatureMessage and the main-thread handler, service-state
 * changes through onStateChanged, and sign-in related setting changes through onSettingChanged.
 * resetProtection turns the features off, clears stored settings and returns the state to -2 so
 * protection can be started again; onError calls it too.
 */
package app.scan;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.core.content.ContextCompat;

import com.telteno.activitymonitor.ActivityControlService;
import com.telteno.applicationcontrol.ApplicationControlService;
import com.telteno.ms.browserhistory.SafeBrowsingService;
import com.telteno.ms.ccr.CcrManager;
import com.telteno.ms.engine.ApplicationStartupDialogTypeProvider;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.engine.ProtectionService;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FSMSPasswordUtility;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.tracking.local.LocalStatsManager;
import com.telteno.ms.tracking.local.businesslogic.LocalStatsBusinessLogic;
import com.telteno.ms.tracking.local.businesslogic.LocalStatsBusinessLogicImpl;
import com.telteno.ms.ui.ScanStateHandler;
import com.telteno.parentalcontrol.ParentalControlSettings;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public final class ProtectionManager implements Handler.Callback, DeviceLimitState.ServiceStateListener, VirusScanManager.ServiceListener, MessageCallback, CcrClient.ErrorCallback {
    /**
     * Created lazily by getInstance; the constructor is private, so this is the only instance.
     */
    private static ProtectionManager instance = null;
    /**
     * Non-null only while parental control is on: applyFeature registers it on enable and
     * unregisters and clears it on disable.
     */
    private PackageChangeReceiver packageReceiver;
    /**
     * Holds at most one receiver per NotificationType; null until the first registration and again
     * once the last receiver is removed.
     */
    private Map<NotificationType, SecureBroadcastReceiver> receiverMap;
    private AppControlDatabase syncManager;
    /**
     * -2 means not started or reset, and -1 means startup is running; notifyState otherwise sets
     * it (64 and 1 in this class). It is volatile so reads outside the monitor see the latest
     * write.
     */
    public volatile int state = -2;
    /**
     * True only while startProtection runs the StartupTask on the calling thread;
     * sendFeatureMessage then applies changes directly, and the task schedules the default update.
     */
    boolean startupPending = false;
    private LinkedList<ProtectionStateListener> listeners = new LinkedList<>();
    private PrimaryStore primaryStore = null;
    private ScanStateHandler scanStateHandler = null;
    public InfectionCounter policyManager = null;
    /**
     * The scan manager after onScanReady, and null otherwise; applyFeature changes anti-virus
     * settings only while this is set.
     */
    public VirusScanManager activeFeatureListener = null;
    /**
     * Bound to the main looper with this class as callback, so messages 2 and 3 are handled by
     * handleMessage on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper(), this);
    public final LocalStatsBusinessLogic localStats;

    public interface ProtectionStateListener {
        void onStateChanged(int i);
    }

    /**
     * The static synchronized method and the inner block lock the same class object, and the lock
     * is reentrant, so a single instance is created even under concurrent first calls.
     */
    public static synchronized ProtectionManager getInstance() {
        ProtectionManager protectionManager;
        synchronized (ProtectionManager.class) {
            if (instance == null) {
                instance = new ProtectionManager();
            }
            protectionManager = instance;
        }
        return protectionManager;
    }

    /**
     * Created on first use; StartupTask registers the push handler on it.
     */
    public final synchronized PrimaryStore getPrimaryStore() {
        if (this.primaryStore == null) {
            this.primaryStore = new PrimaryStore(MobileSecurityApplication.getContext());
        }
        return this.primaryStore;
    }

    /**
     * Tear-down runs in this order: notifications, device admin, paused tracker, event bus, state
     * listener, then features off with persistence, then stored settings. The state is set to -2
     * near the end.
     */
    public final synchronized void resetProtection(Context context) {
        new NotificationManagerHelper(MobileSecurityApplication.getContext()).notificationManager.cancelAll();
        DeviceAdminHelper deviceAdminHelper = DeviceAdminHelper.getInstance();
        if (deviceAdminHelper.isAdminEnabled()) {
            try {
                // A SecurityException is swallowed so the rest of the reset still runs.
                deviceAdminHelper.devicePolicyManager.removeActiveAdmin(deviceAdminHelper.adminComponent);
            } catch (SecurityException e) {
                // ignored
            }
        }
        ProtectionStateTracker networkState = ProtectionStateTracker.getInstance();
        // Resumes the tracker that StartupTask paused.
        if (networkState.isPaused()) {
            networkState.resume();
        }
        EventBus eventBus = EventBus.getInstance();
        // The event-bus receiver is unregistered only when a subscriber list exists, under the
        // bus's own lock.
        synchronized (EventBus.LOCK) {
            if (eventBus.subscribers != null) {
                eventBus.subscribers.clear();
                if (eventBus.receiver != null) {
                    MobileSecurityApplication.getContext().unregisterReceiver(eventBus.receiver);
                    eventBus.receiver = null;
                }
            }
        }
        // Removes the listener that StartupTask added, so service-state changes no longer reapply
        // features after a reset.
        DeviceLimitState.getInstance().removeListener(this);
        ApplicationSettings settingsStore = ApplicationSettings.getInstance();
        AntiTheftManager.getInstance().deactivate();
        // The persist flag is true, so the browsing and parental control settings are written as
        // off; banking and application privacy take no branch in applyFeature.
        applyFeature(ProtectionFeature.ANTI_VIRUS.ordinal(), false, true, false);
        applyFeature(ProtectionFeature.BROWSING_PROTECTION.ordinal(), false, true, false);
        applyFeature(ProtectionFeature.BANKING_PROTECTION.ordinal(), false, true, false);
        applyFeature(ProtectionFeature.FINDER.ordinal(), false, true, false);
        applyFeature(ProtectionFeature.APPLICATION_PRIVACY.ordinal(), false, true, false);
        applyFeature(ProtectionFeature.PARENTAL_CONTROL.ordinal(), false, true, false);
        // This flag is read before settings are reset below and written back at the end, so it
        // survives the reset.
        boolean booleanValue = ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.USER_ENABLED_ACCESSIBILITY_ONCE);
        AntiTheftManager.getInstance().getCommands().reset();
        // Flushed after parental control has turned off its block-new-apps setting.
        getSyncManager().flush();
        ParentalControlSettings.getInstance().reset();
        settingsStore.reset();
        FsmsUpdateInformation fsmsUpdateInformation = FsmsUpdateInformation.getInstance(context);
        fsmsUpdateInformation.clear();
        fsmsUpdateInformation.save();
        this.scanStateHandler = null;
        settingsStore.commitBatch();
        // Setting -2 is what lets startProtection run again.
        this.state = -2;
        DeviceLimitState serviceStateManager = DeviceLimitState.getInstance();
        Message message = serviceStateManager.handler.obtainMessage(101);
        serviceStateManager.handler.sendMessage(message);
        if (booleanValue) {
            ApplicationSettings.getInstance().put(ApplicationSettings.Key.USER_ENABLED_ACCESSIBILITY_ONCE, true);
        }
    }

    /**
     * Duplicate listeners are ignored. A new listener receives the current state at once only if
     * startup has already reported one, meaning the state is neither -1 nor -2.
     */
    public final synchronized void addListener(ProtectionStateListener protectionStateListener) {
        if (!this.listeners.contains(protectionStateListener)) {
            this.listeners.add(protectionStateListener);
            if (this.state != -1 && this.state != -2) {
                protectionStateListener.onStateChanged(this.state);
            }
        }
    }

    public final synchronized void removeListener(ProtectionStateListener protectionStateListener) {
        this.listeners.remove(protectionStateListener);
    }

    /**
     * Listeners are notified from a copy, so a callback that adds or removes a listener on this
     * thread does not disturb the loop. Reaching 64 also creates the notification channels.
     */
    synchronized void notifyState(int i) {
        this.state = i;
        if (i == 64) {
            NotificationManagerHelper.createChannels(MobileSecurityApplication.getContext(), true);
        }
        for (ProtectionStateListener protectionStateListener : new LinkedList<>(this.listeners)) {
            protectionStateListener.onStateChanged(this.state);
        }
    }

    /**
     * Acts only from state -2, so calls made during or after startup do nothing. z runs startup on
     * the caller's thread instead of a new one, and z2 becomes the task's forceStart.
     */
    public final synchronized void startProtection(boolean z, boolean z2) {
        if (this.state == -2) {
            this.startupPending = z;
            this.state = -1;
            // From API 26 the protection service is made foreground before startup begins.
            if (Build.VERSION.SDK_INT >= 26) {
                ProtectionService.setForeground(MobileSecurityApplication.getContext(), true);
            }
            StartupTask startupTask = new StartupTask(this, z2);
            // A synchronous run keeps this monitor for the whole startup; startupPending is
            // cleared only after it returns.
            if (this.startupPending) {
                startupTask.run();
                this.startupPending = false;
            } else {
                new Thread(startupTask).start();
            }
        }
    }

    @Override
    public final void onScanReady(VirusScanManager virusScanManager) {
        // The anti-virus service is bound and ready, so later anti-virus changes are routed to it.
        this.activeFeatureListener = virusScanManager;
        notifyState(64);
    }

    @Override
    public final void onServiceReady() {
        // Clears the scan manager and reports state 1, after which applyFeature ignores anti-virus
        // changes.
        this.activeFeatureListener = null;
        notifyState(1);
    }

    /**
     * Packs the feature ordinal into arg1 and enabled as 1 or 0 into arg2; handleMessage applies
     * it with persistence on.
     */
    public final void sendFeatureMessage(int i, boolean z) {
        Message obtain = Message.obtain();
        obtain.arg1 = i;
        obtain.arg2 = z ? 1 : 0;
        obtain.what = 2;
        // During a synchronous startup the change is applied immediately on the current thread
        // instead of waiting for the main looper.
        if (this.startupPending) {
            handleMessage(obtain);
        } else {
            this.mainHandler.sendMessage(obtain);
        }
    }

    @Override // android.os.Handler.Callback
    public final boolean handleMessage(Message message) {
        // Returns true for what 2 and 3; any other code returns false so the Handler's own
        // handling runs.
        if (message.what == 2) {
            applyFeature(message.arg1, message.arg2 == 1, true, false);
        } else if (message.what == 3) {
            CcrManager ccrManager = new CcrManager();
            FeatureFlags.refresh();
            boolean z = !"https://%1$s.gateway.example/cosmos/client-api/v3/clients/me/products/safe".isEmpty();
            Context context = MobileSecurityApplication.getContext();
            // When the user has signed in to remote app control, or parental control is inactive
            // while CCR credentials exist, the startup dialog is marked not required, notification
            // -49 is cancelled, and this class starts listening to settings.
            if (z && (ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_REMOTE_APP_CONTROL) || (!ProtectionFeature.PARENTAL_CONTROL.isActive(context) && ccrManager.hasCredentials))) {
                ApplicationStartupDialogTypeProvider.setRequired(false);
                new NotificationManagerHelper(context).notificationManager.cancel(-49);
                ApplicationSettings.getInstance().addListener(this);
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * i is a feature ordinal and z is enabled. z2 persists the browsing and parental settings, and
     * for anti-virus it is passed on to updateScanSettings. z3 suppresses the browser broadcast.
     * Banking and unmatched ordinals take no branch, but every call reaches the master-password
     * check at the end.
     */
    final void applyFeature(int i, boolean z, boolean z2, boolean z3) {
        Context context = MobileSecurityApplication.getContext();
        ApplicationSettings settingsStore = ApplicationSettings.getInstance();
        if (i == ProtectionFeature.ANTI_VIRUS.ordinal()) {
            if (this.activeFeatureListener != null) {
                this.activeFeatureListener.updateScanSettings(z, z2);
            }
        } else if (i == ProtectionFeature.BROWSING_PROTECTION.ordinal()) {
            if (z2) {
                settingsStore.put(ApplicationSettings.Key.ENABLE_BROWSING_PROTECTION, z);
            }
            if (z && !z3) {
                context.sendBroadcast(new Intent("com.telteno.browser.feature.enabled"));
            }
            // Below API 23 the safe-browsing service is configured directly as well.
            if (Build.VERSION.SDK_INT < 23) {
                configureSafeBrowsing(context, z);
            }
            ProtectionService.refresh(context);
        } else if (i != ProtectionFeature.BANKING_PROTECTION.ordinal()) {
            if (i == ProtectionFeature.FINDER.ordinal()) {
                AntiTheftManager.getInstance().setSdCardListening(z);
            } else if (i == ProtectionFeature.PARENTAL_CONTROL.ordinal()) {
                if (z2) {
                    ParentalControlSettings.getInstance().setParentalControlEnabled(z);
                    getSyncManager().setBlockNewApps(z);
                }
                ComponentName componentName = new ComponentName(context, ApplicationControlService.class);
                PackageManager packageManager = context.getPackageManager();
                // 1 is COMPONENT_ENABLED_STATE_ENABLED and 2 is DISABLED; the last argument 1 is
                // DONT_KILL_APP. The setting is written only when it differs from the current one.
                int i2 = 2;
                if (z) {
                    i2 = 1;
                }
                if (packageManager.getComponentEnabledSetting(componentName) != i2) {
                    packageManager.setComponentEnabledSetting(componentName, i2, 1);
                }
                // Registers once on enable and unregisters on disable, so enabling twice does not
                // register a second receiver.
                if (this.packageReceiver == null && z) {
                    this.packageReceiver = new PackageChangeReceiver();
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addDataScheme("package");
                    intentFilter.addAction("android.intent.action.PACKAGE_ADDED");
                    intentFilter.addAction("android.intent.action.PACKAGE_CHANGED");
                    intentFilter.addAction("android.intent.action.PACKAGE_REMOVED");
                    intentFilter.addAction("android.intent.action.PACKAGE_REPLACED");
                    context.registerReceiver(this.packageReceiver, intentFilter);
                } else if (!z && this.packageReceiver != null) {
                    context.unregisterReceiver(this.packageReceiver);
                    this.packageReceiver = null;
                }
                if (z) {
                    ApplicationControlService.start(context, new Intent(context, ApplicationControlService.class));
                }
                WebFilterManager.getInstance().setEnabled(z);
                getSyncManager().setForceRefresh(z);
                // Enforcement follows PARENTAL_CONTROL.isActive, not the z passed in.
                startBrowserEnforcement(context);
                if (!z3) {
                    context.sendBroadcast(new Intent("com.telteno.browser.feature.enabled"));
                }
                ProtectionService.refresh(context);
            }
        }
        // With parental control off, the master password is cleared unless remote anti-theft is
        // enabled while both finder resource flags are false; in that case the method returns and
        // keeps the password.
        if (!ParentalControlSettings.getInstance().isParentalControlEnabled()) {
            AntiTheftManager instance2 = AntiTheftManager.getInstance();
            if (instance2.getCommands().isRemoteAntitheftEnabled()) {
                ProtectionFeature protectionFeature = ProtectionFeature.FINDER;
                if (!(context.getResources().getBoolean(protectionFeature.enabledResId) || context.getResources().getBoolean(protectionFeature.secondaryResId))) {
                    return;
                }
            }
            if (FSMSPasswordUtility.hasMasterPassword()) {
                FSMSPasswordUtility.setMasterPassword(null, null);
            }
        }
    }

    private static void startBrowserEnforcement(Context context) {
        boolean isActive = ProtectionFeature.PARENTAL_CONTROL.isActive(context);
        Intent intent = new Intent(context, ActivityControlService.class);
        intent.putExtra("com.telteno.activitymonitor.extra.EnableSecureBrowserEnforcement", isActive);
        context.startService(intent);
    }

    private static void configureSafeBrowsing(Context context, boolean z) {
        Intent intent = new Intent(context, SafeBrowsingService.class);
        intent.setAction("com.telteno.ms.browserhistory.action.CONFIGURE");
        intent.putExtra("settings.is.enabled", z);
        context.startService(intent);
    }

    /**
     * Sets 64 without notifying current listeners; only listeners added later receive it.
     */
    public final synchronized void markStateActive() {
        this.state = 64;
    }

    @Override
    public final void onStateChanged(ServiceState serviceState, ServiceStateInfo subscriptionInfo) {
        Context context = MobileSecurityApplication.getContext();
        // Persistence is on unless the state is Undefined, Expired or Free. For example, on
        // Expired each feature is reapplied with its current active status, but the browsing and
        // parental settings are not rewritten.
        boolean z = (serviceState == ServiceState.Undefined || serviceState == ServiceState.Expired || serviceState == ServiceState.Free) ? false : true;
        applyFeature(ProtectionFeature.ANTI_VIRUS.ordinal(), ProtectionFeature.ANTI_VIRUS.isActive(context), z, false);
        applyFeature(ProtectionFeature.FINDER.ordinal(), ProtectionFeature.FINDER.isActive(context), z, false);
        applyFeature(ProtectionFeature.PARENTAL_CONTROL.ordinal(), ProtectionFeature.PARENTAL_CONTROL.isActive(context), z, false);
        applyFeature(ProtectionFeature.BROWSING_PROTECTION.ordinal(), ProtectionFeature.BROWSING_PROTECTION.isActive(context), z, false);
        applyFeature(ProtectionFeature.BANKING_PROTECTION.ordinal(), ProtectionFeature.BANKING_PROTECTION.isActive(context), z, false);
        ApplicationSettings settingsStore = ApplicationSettings.getInstance();
        // The counter is reset to a serialized 0 on every service-state change.
        settingsStore.put(ApplicationSettings.Key.UI_LAUNCHED_ON_EXPIRATION_COUNT, settingsStore.serializer.serialize(0, Integer.TYPE));
    }

    public final synchronized ScanStateHandler getScanStateHandler() {
        if (this.scanStateHandler == null) {
            this.scanStateHandler = new ScanStateHandler();
        }
        return this.scanStateHandler;
    }

    /**
     * Passes the flag and string to FCM token registration; nothing is logged here.
     */
    public static void logMessage(boolean z, String str) {
        FcmHelper.registerFcmToken(z, str);
    }

    /**
     * Acts only below API 23 and only while browsing protection is active.
     */
    public static void resetBrowsingHistory() {
        if (Build.VERSION.SDK_INT < 23) {
            Context context = MobileSecurityApplication.getContext();
            if (ProtectionFeature.BROWSING_PROTECTION.isActive(context)) {
                Intent intent = new Intent(context, SafeBrowsingService.class);
                intent.setAction("com.telteno.ms.browserhistory.action.RESET");
                context.startService(intent);
            }
        }
    }

    public static LocalStatsManager getLocalStats() {
        return ((TrackingHelper) TrackingHelper.getInstance()).localTracker;
    }

    public final synchronized AppControlDatabase getSyncManager() {
        if (this.syncManager == null) {
            this.syncManager = new AppControlManager(MobileSecurityApplication.getContext());
        }
        return this.syncManager;
    }

    /**
     * Returns false and registers nothing if the type already has a receiver. The filter priority
     * is the type's ordinal, so in an ordered broadcast a type with ordinal 3 receives before one
     * with ordinal 1.
     */
    public final boolean registerFeatureReceiver(Context context, SecureBroadcastReceiver secureBroadcastReceiver, NotificationType notificationType) {
        if (this.receiverMap == null) {
            this.receiverMap = new HashMap<>();
        }
        if (this.receiverMap.get(notificationType) != null) {
            // leftover log argument
            (new Object[1])[0] = String.valueOf(notificationType);
            return false;
        }
        Object[] logArgs = {String.valueOf(notificationType), secureBroadcastReceiver.getClass().getName()};
        IntentFilter intentFilter = new IntentFilter("98dfjkhf a97");
        intentFilter.setPriority(notificationType.ordinal());
        // Only this app sends the action (FcmService sets the package), so the receiver is not
        // exported; from API 34 a receiver of a non-system broadcast must say so.
        ContextCompat.registerReceiver(context, secureBroadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        this.receiverMap.put(notificationType, secureBroadcastReceiver);
        return true;
    }

    /**
     * An unknown type leaves everything unchanged. Once the last receiver is removed the map is
     * dropped, and the next registration creates it again.
     */
    public final void unregisterFeatureReceiver(Context context, NotificationType notificationType) {
        if (this.receiverMap != null) {
            SecureBroadcastReceiver remove = this.receiverMap.remove(notificationType);
            if (remove == null) {
                // leftover log argument
                (new Object[1])[0] = String.valueOf(notificationType);
                return;
            }
            context.unregisterReceiver(remove);
            if (this.receiverMap.isEmpty()) {
                this.receiverMap = null;
            }
            Object[] logArgs = {String.valueOf(notificationType), remove.getClass().getName()};
        }
    }

    @Override
    public final void onSettingChanged(Object result) {
        // The payload is cast to a settings key. Any change to the CCR id, the CCR password or the
        // sign-in flag posts message 3, so the check runs on the main thread.
        ApplicationSettings.Key key2 = (ApplicationSettings.Key) result;
        if (key2 == ApplicationSettings.Key.CCR_CLIENT_UUID || key2 == ApplicationSettings.Key.CCR_CLIENT_PASSWORD || key2 == ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_REMOTE_APP_CONTROL) {
            this.mainHandler.sendEmptyMessage(3);
        }
    }

    private ProtectionManager() {
        this.policyManager = new InfectionCounter();
        Context context = MobileSecurityApplication.getContext();
        this.localStats = new LocalStatsBusinessLogicImpl(context);
    }

    @Override
    public final void onError() {
        resetProtection(MobileSecurityApplication.getContext());
    }
}
