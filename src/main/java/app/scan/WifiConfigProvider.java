/*
 * Supplies the device's saved Wi-Fi configurations from the system WifiManager.
 */
package app.scan;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.List;

public final class WifiConfigProvider implements WifiNetwork.ConfigSource
{
    private final Context context;

    public WifiConfigProvider(final Context context)
    {
        this.context = context;
    }

    @Override
    public final List<WifiConfiguration> getConfiguredNetworks()
    {
        WifiManager mgr = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        // Null means the Wi-Fi system service was unavailable, so callers must check for null as
        // well as for an empty list.
        if (mgr != null) return mgr.getConfiguredNetworks();
        return null;
    }
}
