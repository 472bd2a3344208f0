/*
 * Holds one Wi-Fi network's name, password and security type. It also declares the Wi-Fi
 * interfaces around it: state listeners, a registry that dispatches to them, configuration-change
 * listeners and a provider of configured networks.
 */
package app.scan;

import android.net.wifi.WifiConfiguration;

import java.util.List;

public final class WifiNetwork
{
    public String name;
    private String password;
    public int    securityType;

    public WifiNetwork() { }

    public WifiNetwork(final String name, final String password, final int securityType)
    {
        this.name = name;
        this.password = password;
        this.securityType = securityType;
    }

    public interface WifiStateListener
    {
        void onStateChanged(boolean enabled);
    }

    public interface Registry
    {
        boolean register(WifiStateListener listener);
        void dispatch(boolean enabled);
    }

    public interface ConfigListener
    {
        void onWifiConfigChanged();
    }

    public interface ConfigSource
    {
        public List<WifiConfiguration> getConfiguredNetworks();
    }
}
