/*
 * Runs the one-time protection startup for ProtectionManager, either on the caller's thread or on
 * a new one. It reads the effective service state to decide whether features persist their
 * settings, enables the boot receiver, and requests an FCM token whose result TokenFetchCallback
 * handles. It then applies browsing, banking, finder and parental control only where their
 * resource flags allow, and subscribes the manager to service-state changes. Startup ends by
 * binding the anti-virus service or reporting state 64 directly, then starts update and backend
 * managers and, once per process, the Wi-Fi state controller.
 */
package app.scan;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;

import com.telteno.core.OnBootReceiver;
import com.telteno.ms.antitheft.RemoteATService;
import com.telteno.ms.cosmos.CosmosManager;
import com.telteno.ms.dis.DisManager;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.engine.MspPushReceivedHandler;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.ups.UpsManager;
import com.google.firebase.messaging.FirebaseMessaging;

final class StartupTask implements java.lang.Runnable {
    /** Wi-Fi's on and off, for the unknown Wi-Fi controller; made by the first startup. */
    private static WeakListenerRegistry wifiStates;
    private Context context;
    /**
     * Read by TokenFetchCallback and passed to FCM token registration.
     */
    final boolean forceStart;
    private ProtectionManager owner;

    StartupTask(ProtectionManager protectionManager, boolean z) {
        this.owner = protectionManager;
        this.forceStart = z;
        this.context = MobileSecurityApplication.getContext();
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.owner.getPrimaryStore().register(new MspPushReceivedHandler(this.context));
        NtpClock.getInstance(this.context).requestNtpTime();
        // An Expired state refreshes feature flags and disables persistence.
        ServiceState effectiveState = DeviceLimitState.getInstance().getEffectiveState();
        boolean z = false;
        if (effectiveState == ServiceState.Expired) {
            FeatureFlags.refresh();
            z = true;
        }
        boolean z2 = true;
        // Persistence is on only when the state is neither Expired nor Undefined; unlike
        // onStateChanged, Free still counts as on here.
        boolean z3 = !z && effectiveState != ServiceState.Undefined;
        Context context = this.context;
        ComponentName componentName = new ComponentName(this.context, OnBootReceiver.class);
        PackageManager packageManager = context.getPackageManager();
        // The boot receiver is enabled so that protection restarts after a reboot.
        if (packageManager.getComponentEnabledSetting(componentName) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }
        FcmHelper.initFirebase(this.context);
        // fetch the FCM token and hand it over once the request completes
        // The token request runs on Firebase's executor and not on this thread.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new TokenFetchCallback(this));
        ProtectionFeature protectionFeature = ProtectionFeature.BROWSING_PROTECTION;
        Context context2 = this.context;
        if (!context2.getResources().getBoolean(protectionFeature.enabledResId) && !context2.getResources().getBoolean(protectionFeature.secondaryResId)) {
            z2 = false;
        }
        if (z2) {
            // Browsing is applied without persisting and without the browser broadcast. Banking is
            // considered only when browsing's resource flags allow it.
            this.owner.applyFeature(ProtectionFeature.BROWSING_PROTECTION.ordinal(), ProtectionFeature.BROWSING_PROTECTION.isActive(this.context), false, true);
            ProtectionFeature protectionFeature2 = ProtectionFeature.BANKING_PROTECTION;
            Context context3 = this.context;
            if (context3.getResources().getBoolean(protectionFeature2.enabledResId) || context3.getResources().getBoolean(protectionFeature2.secondaryResId)) {
                this.owner.applyFeature(ProtectionFeature.BANKING_PROTECTION.ordinal(), ProtectionFeature.BANKING_PROTECTION.isActive(this.context), false, true);
            }
        }
        AntiTheftManager.getInstance().activate();
        ProtectionFeature protectionFeature3 = ProtectionFeature.FINDER;
        Context context4 = this.context;
        if (context4.getResources().getBoolean(protectionFeature3.enabledResId) || context4.getResources().getBoolean(protectionFeature3.secondaryResId)) {
            this.owner.applyFeature(ProtectionFeature.FINDER.ordinal(), ProtectionFeature.FINDER.isActive(this.context), z3, true);
            // The remote anti-theft check is started only when persistence is on.
            if (z3) {
                Context context5 = this.context;
                Intent intent = new Intent(this.context, RemoteATService.class);
                intent.setAction("com.telteno.ms.remote.at.CHECK");
                LegacyColorLoader.start(context5, intent);
            }
        }
        // From here on, service-state changes reach ProtectionManager.onStateChanged;
        // resetProtection removes this listener and resumes the tracker paused below.
        DeviceLimitState.getInstance().addListener(this.owner);
        ProtectionStateTracker.getInstance().pause();
        ProtectionFeature protectionFeature4 = ProtectionFeature.PARENTAL_CONTROL;
        Context context6 = this.context;
        if (context6.getResources().getBoolean(protectionFeature4.enabledResId) || context6.getResources().getBoolean(protectionFeature4.secondaryResId)) {
            this.owner.applyFeature(ProtectionFeature.PARENTAL_CONTROL.ordinal(), ProtectionFeature.PARENTAL_CONTROL.isActive(this.context), z3, true);
        }
        // Only a synchronous start schedules the default update.
        if (this.owner.startupPending) {
            UpdateScheduler.getInstance().scheduleDefault();
        }
        ProtectionFeature protectionFeature5 = ProtectionFeature.ANTI_VIRUS;
        Context context7 = this.context;
        if (context7.getResources().getBoolean(protectionFeature5.enabledResId) || context7.getResources().getBoolean(protectionFeature5.secondaryResId)) {
            // The bound service later reports through onScanReady or onServiceReady. Without
            // anti-virus, state 64 is reported here so listeners still see startup finish.
            new VirusScanManager(this.owner, this.context).bindService();
        } else {
            this.owner.notifyState(64);
        }
        UpdateService.getInstance().getUpdater().start();
        CosmosManager.init();
        UpsManager.getInstance();
        DisManager.init();
        if (DisManager.isConnected()) {
            DisManager.start();
        }
        FcmHelper.startAntitheft(this.context);
        // Unknown Wi-Fi: Wi-Fi's on and off reach the controller, which records the configured
        // networks and switches WifiStateChangeReceiver. Startup runs again after a reset; the
        // controller is made once per process.
        if (wifiStates != null) {
            return;
        }
        wifiStates = new WeakListenerRegistry();
        final WifiStateController wifiController = new WifiStateController(this.context, new WifiConfigProvider(this.context), wifiStates);
        this.context.registerReceiver(new BroadcastReceiver() {
            // The registry keeps its listeners weakly; the receiver keeps the controller.
            private final WifiStateController controller = wifiController;

            @Override
            public void onReceive(Context context, Intent intent) {
                // Only WIFI_STATE_ENABLED counts as on; enabling, disabling, unknown and a missing
                // extra (default 0) all dispatch false.
                wifiStates.dispatch(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0) == WifiManager.WIFI_STATE_ENABLED);
            }
        }, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
    }
}
