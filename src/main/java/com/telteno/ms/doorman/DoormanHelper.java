/*
 * Keeps one DoormanClient that fetches service information and hands each fetched response, parsed
 * into a DoormanServicesJSON, to every registered DoormanHelperListener. The constructor wires
 * things in a fixed order: it registers for settings changes, builds the client from app
 * resources, attaches the result callback and then starts a first fetch, setting the shared
 * default registry first when CCR is enabled. Later changes to the CCR client UUID or password
 * trigger another fetch through onSettingChanged. Instances come only from getInstance.
 */
package com.telteno.ms.doorman;

import android.content.Context;

import com.telteno.ms.ccr.CcrManager;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.Primitives;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import app.scan.DoormanClient;
import app.scan.FeatureFlags;
import app.scan.MessageCallback;
import app.scan.PromotionWindow;
import app.scan.ResultListener;

public class DoormanHelper implements MessageCallback {

    public final DoormanClient client;
    /**
     * Outside code subscribes by adding to this list; for each non-null result, the listeners are
     * called in list order.
     */
    public final List<DoormanHelperListener> listeners;
    private final ResultListener tokenListener;
    private final String tag;

    private DoormanHelper() {
        tag = "DoormanHelper";
        // Joined to client.listeners further down; it receives the raw response body as a string
        // and does nothing when it is null.
        tokenListener = new ResultListener() {
            @Override
            public void onResult(String raw) {
                if (raw != null) {
                    // Parsing supported services
                    GsonBuilder builder = new GsonBuilder();
                    // With this policy a Java field such as serviceUrl binds to the JSON key
                    // "service_url", while fields already in snake case, such as allowed_apis, map
                    // unchanged.
                    builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
                    Gson registry = builder.create();
                    // Primitives.wrap leaves a non-primitive class unchanged, so this is a plain
                    // checked cast; a malformed body makes fromJson throw before any listener is
                    // called.
                    DoormanServicesJSON doormanJSON = (DoormanServicesJSON) Primitives.wrap(DoormanServicesJSON.class).cast(raw == null ? null : registry.fromJson(new StringReader(raw), DoormanServicesJSON.class));

                    // Synch services
                    for (DoormanHelperListener listener : listeners) {
                        // Every listener gets the same parsed instance, so a change made by one
                        // listener is seen by the listeners after it.
                        listener.onServicesUpdated(doormanJSON);
                    }
                }
            }
        };

        // Listen for settings changes only when the portal URL is configured
        FeatureFlags.refresh();
        if (!"https://portal.example/iframe/-sso/frontier_sa/".isEmpty()) {
            ApplicationSettings.getInstance().addListener(this);
        }

        // Initialize DOORMAN client
        Context ctx = MobileSecurityApplication.getAppContext();

        HashMap<String, Integer> products = new HashMap<>();
        products.put("dis2", 1);

        // The array must hold at least two entries, which become the client's last two constructor
        // arguments; fewer entries throw ArrayIndexOutOfBoundsException.
        String[] doormanConfig = ctx.getResources().getStringArray(2130837505);

        // The system property service_discovery_url points the discovery at another machine.
        client = new DoormanClient(ctx, products, System.getProperty("service_discovery_url", "https://api.doorman.example/doorman/v1/tokens"), PromotionWindow.buildUserAgent(ctx, "DOORMAN/na"), doormanConfig[0], doormanConfig[1]);
        // Assigned before tokenListener joins the client and before any fetch, so the callback
        // never finds the list null; results that arrive before outside code subscribes reach no
        // listener.
        listeners = new ArrayList<>();

        Intrinsics.checkNotNullParameter(tokenListener, "listener");
        client.listeners.add(tokenListener);
        CcrManager ccrManager = new CcrManager();
        // Initialize DOORMAN registry if CCR is supported and fetch service information using DoormanClient instance
        if (ccrManager.enabled) {
            FeatureFlags.refresh();
            if (!"https://portal.example/iframe/-sso/frontier_sa/".isEmpty()) {
                // Initialize DoormanRegistry
                DoormanClient.defaultRegistry = new CcrManager().getRegistry();
                // defaultRegistry is static, so the value assigned just above is shared by every
                // DoormanClient, not only this one.
                client.fetchServiceInformation();
            }
        } else {
            // Fetch service information without DoormanRegistry
            client.fetchServiceInformation();
        }
    }

    @Override
    public final void onSettingChanged(Object obj) {
        // Assumes settings pass an ApplicationSettings.Key; any other type throws
        // ClassCastException.
        ApplicationSettings.Key key = (ApplicationSettings.Key) obj;
        if (key == ApplicationSettings.Key.CCR_CLIENT_UUID
                || key == ApplicationSettings.Key.CCR_CLIENT_PASSWORD) {
            // Only these two keys lead to a refetch, and only while CCR is enabled; the
            // constructor, by contrast, fetches in either case.
            CcrManager ccrManager = new CcrManager();
            // Fetch service information using DoormanRegistry only if CCR is supported
            if (ccrManager.enabled) {
                FeatureFlags.refresh();
                if (!"https://portal.example/iframe/-sso/frontier_sa/".isEmpty()) {
                    DoormanClient.defaultRegistry = new CcrManager().getRegistry();
                    client.fetchServiceInformation();
                }
            }
        }
    }

    private static DoormanHelper instance = null;

    /**
     * The first call runs the constructor, with its settings registration and first fetch; later
     * calls return that same instance.
     */
    public static DoormanHelper getInstance() {
        if (instance == null) {
            instance = new DoormanHelper();
        }
        return instance;
    }
}
