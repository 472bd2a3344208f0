/*
 * Process-wide singleton that holds a paused flag guarded by its own monitor, with static helpers
 * that classify connectivity. getNetworkType reduces the active network to 0, 1 or 4.
 * getAccessState turns that result into an access code for a required-connectivity code from 101
 * to 105.
 */
package app.scan;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telteno.ms.settings.ApplicationSettings;

public final class ProtectionStateTracker {
    private static final ProtectionStateTracker instance = new ProtectionStateTracker();
    private boolean                             paused   = false;

    public static final ProtectionStateTracker getInstance() {
        return instance;
    }

    public static int getAccessState(Context context, int requiredNetworkConnectivity) {
        int networkType = getNetworkType(context);

        final ApplicationSettings settings = ApplicationSettings.getInstance();
        boolean isConnected = false;
                // Only for code 104, a connected or connecting mobile network (type 0) yields 2,
                // even when the active network is another type.
                if (requiredNetworkConnectivity ==
                        104)
                {
                    ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo mobile = cm.getNetworkInfo(0);
                    if ((mobile != null) && (mobile.isConnectedOrConnecting())) {
                        isConnected = true;
                    }
                }

                if (isConnected) {
                    networkType = 2;
                } else if ((networkType != 0) && (networkType != 1)) {
                    if (networkType == 4) {
                        switch (requiredNetworkConnectivity) {
                            case 101:
                                return 1;
                            case 102:
                                Number networkToUse = settings.getNumber(ApplicationSettings.Key.NETWORK_TO_USE);
                                // The stored number is an ordinal index into NetworkToUseType.
                                // ALL_OPERATORS allows roaming (1), any other choice gives 2, and
                                // an out-of-range index throws ArrayIndexOutOfBoundsException.
                                ApplicationSettings.NetworkToUseType networkToUseType = (ApplicationSettings.NetworkToUseType.values()[networkToUse.intValue()]);
                                if (networkToUseType == ApplicationSettings.NetworkToUseType.ALL_OPERATORS) {
                                    return 1;
                                }
                                return 2;
                            case 103:
                                return 1;
                            case 104:
                                return 1;
                            case 105:
                                return 1;
                        }
                    }
                    networkType = 0;
                }
                return networkType;
    }


    public final synchronized void pause() {
        paused = true;
    }

    public final synchronized void resume() {
        paused = false;
    }

    public final synchronized boolean isPaused() {
        return paused;
    }

    // 0: not connected, 1: connected, 4: connected while roaming
    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        int connectionType;

        // A network that is still connecting counts as connected here.
        if ((activeNetwork == null) || (!activeNetwork.isConnectedOrConnecting())) {
            connectionType = 0;
        } else {
            final int type = activeNetwork.getType();
            Object[] networkDetails = {
                    activeNetwork.getTypeName(), Integer.valueOf(type)};

            connectionType = activeNetwork.isRoaming() ? 4 : 1;
        }

        return connectionType;
    }


}
