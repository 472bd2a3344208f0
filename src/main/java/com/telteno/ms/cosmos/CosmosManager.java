package com.telteno.ms.cosmos;

import com.telteno.ms.settings.ApplicationSettings;

import java.util.Date;

/**
 * Keeps the switch and the schedule of the Cosmos check: Cosmos holds the family rules that the
 * parent sets remotely (see CosmosMergedValues). The check is on once the user signed in to
 * digital parenting; it is due once a day, or at once when forced. Each check that is due records
 * its time in LAST_COSMOS_SETTINGS_CHECK_DATE.
 * <p>
 * The client that downloads and applies the merged rules is not part of the sources, so a due
 * check records the time and downloads nothing.
 */
public final class CosmosManager {
    private static final long CHECK_INTERVAL_MILLIS = 24L * 60 * 60 * 1000;
    private static CosmosManager instance;

    private boolean enabled;
    private boolean forceCheck;

    private CosmosManager() {
    }

    public static synchronized CosmosManager getInstance() {
        if (instance == null) {
            instance = new CosmosManager();
        }
        return instance;
    }

    /** Makes the manager and switches the check on when the user is signed in to digital parenting. */
    public static synchronized void init() {
        CosmosManager manager = getInstance();
        if (ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)) {
            manager.enabled = true;
        }
    }

    public static synchronized void setEnabled(boolean enabled) {
        getInstance().enabled = enabled;
    }

    /** With true, the next check runs even if the last one was less than a day ago. */
    public static synchronized void setForceCheck(boolean force) {
        getInstance().forceCheck = force;
    }

    /** Runs the check if it is on and due; returns whether it ran. */
    public static synchronized boolean check() {
        CosmosManager manager = getInstance();
        if (!manager.enabled) {
            return false;
        }
        ApplicationSettings settings = ApplicationSettings.getInstance();
        Date last = settings.getDate(ApplicationSettings.Key.LAST_COSMOS_SETTINGS_CHECK_DATE);
        long now = System.currentTimeMillis();
        if (!manager.forceCheck && last != null && now - last.getTime() < CHECK_INTERVAL_MILLIS) {
            return false;
        }
        manager.forceCheck = false;
        settings.put(ApplicationSettings.Key.LAST_COSMOS_SETTINGS_CHECK_DATE, new Date(now));
        return true;
    }
}
