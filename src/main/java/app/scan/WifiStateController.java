/*
 * Keeps the WifiStateChangeReceiver component enabled only while Wi-Fi is on, and records the
 * SSIDs of configured networks in ApplicationSettings. The controller registers itself with the
 * given registry for Wi-Fi state callbacks. Those callbacks are debounced through a main-looper
 * handler before updateReceiverState runs, while configuration changes call updateReceiverState
 * directly with the current Wi-Fi state.
 */
package app.scan;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.os.ResultReceiver;

import com.telteno.core.WifiStateChangeReceiver;
import com.telteno.ms.settings.ApplicationSettings;

import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class WifiStateController implements WifiNetwork.ConfigListener, WifiNetwork.WifiStateListener, Handler.Callback
{
    private final Context             context;
    private final Handler             handler;
    private final WifiNetwork.ConfigSource configSrc;

    /**
     * The only message code; arg1 carries the Wi-Fi state, 1 for enabled and 0 for disabled.
     */
    private static final int MSG_RECONFIG_RECEIVER = 1;

    @Override
    public final boolean handleMessage(final Message message)
    {
        switch (message.what) {
            case MSG_RECONFIG_RECEIVER:
                boolean enable = message.arg1 == 1;
                updateReceiverState(enable);
                return true;
        }

        return false;
    }

    public WifiStateController(final Context context, final WifiNetwork.ConfigSource configSrc, final WifiNetwork.Registry wifiReg)
    {
        this.context = context;
        this.handler = new Handler(Looper.getMainLooper(), this);

        this.configSrc = configSrc;

        // With a null registry the controller gets no state callbacks, but onWifiConfigChanged
        // still works when called.
        if (wifiReg != null) wifiReg.register(this);
    }

    @Override
    public final void onWifiConfigChanged()
    {
        // A configuration change re-applies the receiver state for the current Wi-Fi state.
        final WifiManager wm = (WifiManager) this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A missing WifiManager counts as Wi-Fi off, which disables the receiver.
        this.updateReceiverState(wm != null && wm.isWifiEnabled());
    }

    @SuppressWarnings("synthetic-access")
    private void updateReceiverState(final boolean wifiEnabled)
    {
        if (wifiEnabled)
        {
            final List<WifiConfiguration> configuredNetworks = this.configSrc.getConfiguredNetworks();
            // A null list from the config source skips the SSID update, but the receiver state
            // below is still applied.
            if (configuredNetworks != null)
            {
                boolean changed = false;

                final ApplicationSettings settings = ApplicationSettings.getInstance();
                final Type savedType = new ApplicationSettings.SavedNetworksType(settings).getType();
                final Set<String> savedNetworks = (HashSet<String>) settings.get(ApplicationSettings.Key.CONFIGURED_WIFI_NETWORK_SSIDS, savedType);
                Set<String> newNetworks;

                // The stored set is extended in place, so SSIDs from earlier runs are kept and
                // none are removed here.
                newNetworks = (savedNetworks == null ? new HashSet<String>() : savedNetworks);

                // changed becomes true when at least one SSID was not yet in the set, and settings
                // are written only then.
                for (final WifiConfiguration wc : configuredNetworks) if (newNetworks.add(ResultReceiver.ReceiverUtils.Companion.getPrintableSsidCompat(wc))) changed = true;

                if (changed)
                {
                    final ApplicationSettings updatedSettings = ApplicationSettings.getInstance();
                    final Type updatedType = new ApplicationSettings.UpdatedNetworksType(updatedSettings).getType();
                    updatedSettings.set(ApplicationSettings.Key.CONFIGURED_WIFI_NETWORK_SSIDS, newNetworks, updatedType);
                }
            }
        }

        final ComponentName receiverName = new ComponentName(this.context, WifiStateChangeReceiver.class);
        final PackageManager pm = this.context.getPackageManager();

        {
            int newState = wifiEnabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            // Until this code sets it, the setting reads as the default state, which equals
            // neither value, so the first call writes it; later calls write only when the Wi-Fi
            // state flips.
            int oldState = pm.getComponentEnabledSetting(receiverName);

            if (oldState != newState)
                pm.setComponentEnabledSetting(receiverName, newState, PackageManager.DONT_KILL_APP);
        }
    }

    @Override
    public final void onStateChanged(final boolean enabled)
    {
        // Dropping pending messages before a 4-second delay means a burst of state changes applies
        // only the last state, 4 seconds after it arrived.
        this.handler.removeMessages(MSG_RECONFIG_RECEIVER);

        Message msg = this.handler.obtainMessage(MSG_RECONFIG_RECEIVER, (enabled ? 1 : 0), 0);

        this.handler.sendMessageDelayed(msg, 4000L);
    }
}
