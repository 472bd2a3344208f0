/*
 * Exposes the tracking pipeline through static entry points: init once, isConnected to ask, and
 * sync, which turns lists of app changes into one JSON event that is sent and flushed at once. The
 * only state is the initialized flag, which isConnected needs besides the pipeline's readiness.
 */
package com.telteno.ms.dis;

import com.telteno.ms.tracking.TrackingHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import app.scan.AppInfo;
import app.scan.AppState;
import app.scan.Logger;

/**
 * Reports app-control changes (apps added, removed and newly blocked, by package-name hash) to the
 * DIS service. DIS is the "dis2" product that Doorman grants; its only API is the data pipeline,
 * so the changes go out as pipeline events through AppState, and only while the pipeline can send
 * (tracking allowed, endpoint and credentials known).
 */
public final class DisManager {

    private static final String TAG = "DisManager";
    private static boolean initialized = false;

    private DisManager() {
    }

    /**
     * Makes sure the tracker, and with it the pipeline, is set up. Safe to call repeatedly.
     */
    public static synchronized void init() {
        if (!initialized) {
            TrackingHelper.getInstance();
            initialized = true;
        }
    }

    /** Whether changes can be sent now. */
    public static synchronized boolean isConnected() {
        // False until init has run, even when AppState is ready.
        return initialized && AppState.isReady();
    }

    /** Sends what the pipeline has queued. */
    public static void start() {
        AppState.flush();
    }

    /**
     * Sends one change report. Any list may be null.
     *
     * @param added   apps added, with package, label and store
     * @param removed hashes of removed packages
     * @param blocked hashes of packages that were blocked
     */
    public static void sync(List<AppInfo> added, List<String> removed, List<String> blocked) {
        JSONObject changes = new JSONObject();
        try {
            JSONObject addedJson = new JSONObject();
            if (added != null) {
                for (AppInfo app : added) {
                    // Entries are keyed by package hash, so two apps with the same hash leave only
                    // the later one. Each value is the app's message parsed again as JSON; text
                    // that does not parse throws JSONException.
                    addedJson.put(app.packageHash, new JSONObject(app.toMessage().toString()));
                }
            }
            changes.put("added", addedJson);
            // Null lists become empty arrays, so the event always carries all three keys.
            changes.put("removed", removed != null ? new JSONArray(removed) : new JSONArray());
            changes.put("blocked", blocked != null ? new JSONArray(blocked) : new JSONArray());
        } catch (JSONException e) {
            // One bad entry drops the whole report, and nothing is handed to AppState.
            Logger.error(TAG, "App changes not sent: " + e);
            return;
        }
        AppState.sendEvent("msclient:app_control:apps_changed", changes, null, false);
        // The report is flushed right after it is queued, as start does.
        AppState.flush();
    }
}
