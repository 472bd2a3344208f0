/*
 * Gates a daily fetch of remotely set family rules behind a lazily made singleton whose two flags
 * are changed only by the class-locked static methods. check decides on the caller's thread,
 * records the time in settings and starts a new thread that runs fetch, so the caller never waits
 * for the network. fetch builds its client from the CCR registry and the tenant and push ids in
 * settings, then publishes the parsed result through the volatile static merged.
 */
package com.telteno.ms.cosmos;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.telteno.ms.ccr.CcrManager;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;

import java.util.Date;
import java.util.HashMap;

import app.scan.ActivationCodes;
import app.scan.CcrClient;
import app.scan.HttpClientFactory;
import app.scan.PnsClient;
import app.scan.PromotionWindow;
import app.scan.SettingsBase;

/**
 * Keeps the switch and the schedule of the Cosmos check: Cosmos holds the family rules that the
 * parent sets remotely (see CosmosMergedValues). The check is on once the user signed in to
 * digital parenting; it is due once a day, or at once when forced. Each check that is due records
 * its time in LAST_COSMOS_SETTINGS_CHECK_DATE and, on its own thread, tells Cosmos the push id of
 * this node and fetches the merged rules (PnsClient, with the CCR session; unchanged rules are not
 * sent again), which it keeps in {@link #merged}. Nothing in the sources applies them further.
 */
public final class CosmosManager {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000, so a check at 08:00 makes the
     * next one due at 08:00 the following day.
     */
    private static final long CHECK_INTERVAL_MILLIS = 24L * 60 * 60 * 1000;
    private static final String COSMOS_URL = "https://%1$s.gateway.example/cosmos/client-api/v3/clients/me/products/safe";
    private static CosmosManager instance;

    /** The merged rules of the last fetch that brought them; null before. */
    public static volatile CosmosMergedValues merged;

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
        // init only turns the check on; when the user is not signed in, any earlier value stays,
        // and turning it off takes setEnabled(false).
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
        // A disabled check returns before forceCheck is cleared, so a forced check stays pending
        // until the check is enabled.
        if (!manager.enabled) {
            return false;
        }
        ApplicationSettings settings = ApplicationSettings.getInstance();
        Date last = settings.getDate(ApplicationSettings.Key.LAST_COSMOS_SETTINGS_CHECK_DATE);
        long now = System.currentTimeMillis();
        // A missing last time means the check is due. If the clock was set back so that now is
        // before the stored time, the difference is negative and the check waits until a day after
        // that stored time.
        if (!manager.forceCheck && last != null && now - last.getTime() < CHECK_INTERVAL_MILLIS) {
            return false;
        }
        manager.forceCheck = false;
        // The time is stored before the fetch starts, so a fetch that fails or finds no registry
        // still counts, and the next try waits a day unless forced.
        settings.put(ApplicationSettings.Key.LAST_COSMOS_SETTINGS_CHECK_DATE, new Date(now));
        new Thread(CosmosManager::fetch, "CosmosCheck").start();
        return true;
    }

    private static void fetch() {
        CcrClient registry = new CcrManager().getRegistry();
        // Without a CCR registry nothing is fetched and merged keeps its old value.
        if (registry == null) {
            return;
        }
        Context context = MobileSecurityApplication.getAppContext();
        ApplicationSettings settings = ApplicationSettings.getInstance();
        // The system property cosmos_url points the check at another machine.
        String url = String.format(System.getProperty("cosmos_url", COSMOS_URL), settings.getString(ApplicationSettings.Key.TENANT_ID));
        PnsClient client = new PnsClient(url, registry, new SettingsBase<PnsClient.PrefKey>(context, "cosmos_pns", new HashMap<>()) {
        }, HttpClientFactory.create(), PromotionWindow.buildUserAgent(context, "COSMOS/na"), new ActivationCodes());
        // An empty or missing push id skips the node update; the rules are fetched either way.
        String pushId = settings.getString(ApplicationSettings.Key.PUSH_CLIENT_ID);
        if (!TextUtils.isEmpty(pushId)) {
            client.updateNode(pushId);
        }
        // The callback replaces merged with a new object, and because merged is volatile, readers
        // on other threads see the new object.
        client.fetchSettings(rules -> merged = new Gson().fromJson(rules, CosmosMergedValues.class), false);
    }
}
