/*
 * Turns the scheduled virus scan on or off as the supplicant connection changes, passing the
 * connected extra (false when absent) to the active VirusScanManager.
 */
package com.telteno.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.scan.ProtectionManager;
import app.scan.VirusScanManager;

/**
 * Listens to wifi connection state changes and passes the state to
 * VirusScanManager.
 */
public class WifiConnectivityChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context,  Intent intent) {
        if ("android.net.wifi.supplicant.CONNECTION_CHANGE".equals(intent.getAction())) {
            VirusScanManager vs = ProtectionManager.getInstance().activeFeatureListener;
            // With no active feature listener there is no scan manager to update, so the broadcast
            // is dropped.
            if (vs != null) {
                vs.enableScheduledScan(intent.getBooleanExtra("connected",false));
            }
        }
    }
}
