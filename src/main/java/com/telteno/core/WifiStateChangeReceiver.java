/*
 * Warns when the device connects to a Wi-Fi network it was not configured with. onReceive goes on
 * only for a network-state change that is now connected, and only while the warning is on. It then
 * reads the current connection's name from WifiManager, strips the surrounding quotes and looks
 * for it in the stored set of configured names; a name not in the set starts UnknownWifiActivity.
 */
package com.telteno.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.google.gson.reflect.TypeToken;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsNotification;
import com.telteno.ms.ui.UnknownWifiActivity;

import java.util.HashSet;
import java.util.Set;

/**
 * Hears that the device joined a Wi-Fi network; WifiStateController enables it only while Wi-Fi is
 * on. A network whose name is not among the configured networks it recorded
 * (CONFIGURED_WIFI_NETWORK_SSIDS) is unknown, and while the warning is on
 * (FsmsNotification.SHOW_WIFI_WARN_NOTIFICATION) UnknownWifiActivity warns of it.
 */
public class WifiStateChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo network = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        // Disconnects, other actions and a missing NetworkInfo all stop here, before any system
        // service is asked.
        if (!WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction()) || network == null || !network.isConnected()
                || !FsmsNotification.SHOW_WIFI_WARN_NOTIFICATION.isEnabled()) {
            return;
        }
        WifiInfo joined = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        // The system quotes a readable name, as the configurations' printable names are not.
        String name = joined == null ? null : joined.getSSID().replaceAll("^\"|\"$", "");
        // No stored set counts as empty, so every network is then unknown and the warning always
        // opens.
        Set<String> known = ApplicationSettings.getInstance().get(ApplicationSettings.Key.CONFIGURED_WIFI_NETWORK_SSIDS,
                new TypeToken<HashSet<String>>() {}.getType());
        if (name != null && (known == null || !known.contains(name))) {
            // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an activity.
            context.startActivity(new Intent(context, UnknownWifiActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
