/*
 * Reads the capabilities of the active network and names its transport. It tests Wi-Fi, then
 * cellular, then Ethernet, so a network that reports both Wi-Fi and cellular is named Wifi.
 * describe returns the same value.
 */
package app.scan;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Names the kind of the network the device uses now, as the scan servers are told it: "Wifi",
 * "Mobile", "Ethernet", "Other" or "None".
 */
public final class NetworkTypes {

    private NetworkTypes() {
    }

    public static String current(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return "None";
        }
        Network network = manager.getActiveNetwork();
        // No active network and a network whose capabilities can no longer be read both give None.
        NetworkCapabilities capabilities = (network == null) ? null : manager.getNetworkCapabilities(network);
        if (capabilities == null) {
            return "None";
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return "Wifi";
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return "Mobile";
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return "Ethernet";
        }
        // Any other transport, such as Bluetooth, gives Other.
        return "Other";
    }

    public static String describe(Context context) {
        return current(context);
    }
}
