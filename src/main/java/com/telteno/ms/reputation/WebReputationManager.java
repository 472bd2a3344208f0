/*
 * Two independent paths. check performs a blocking lookup of one address and turns the reply into
 * a verdict, while getStatusCode reports whether checks can run. check builds its rule sets anew
 * from browsing protection and the parental control category settings on every call, so a switch
 * change applies to the very next lookup. A network failure or any answer other than 200 leaves
 * the reply null for NrsQueryHandler to handle.
 */
package com.telteno.ms.reputation;

import android.content.Context;
import android.net.Uri;

import com.telteno.ms.accessibility.FsAccessibility;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.parentalcontrol.ParentalControlSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import app.scan.NrsCacheEntry;
import app.scan.NrsQueryHandler;
import app.scan.NrsResponseReceiver;
import app.scan.ProtectionFeature;
import app.scan.StreamUtils;

/**
 * Tells whether web reputation checks run for pages opened in other browsers. The checks follow
 * the foreground browser through the accessibility service, so they need browsing protection
 * switched on and the accessibility service enabled.
 */
public final class WebReputationManager {
    /** Status: reputation checks run. */
    public static final int STATUS_ACTIVE = 0;

    /** Status: reputation checks cannot run (browsing protection off or accessibility off). */
    public static final int STATUS_UNAVAILABLE = -9;

    /** The reputation service's URL lookup; a run points it elsewhere with the system property nrs_url. */
    private static final String LOOKUP_URL = "https://nrs.reputation.example/v1/url";

    private WebReputationManager() {
    }

    /**
     * Looks the address up with the reputation service and hands the verdict to receiver through
     * NrsQueryHandler: BLOCK for a harmful site while browsing protection is on, and for a web
     * category that parental control blocks; otherwise none. A failed lookup goes on as the
     * handler's fallback (flag 16). Blocks the calling thread while it asks.
     */
    public static NrsCacheEntry check(String url, NrsResponseReceiver receiver) {
        String reply = null;
        try {
            // The address is URL-encoded as UTF-8 so that its own ? and & stay inside the url
            // parameter. For example, a query a=1&b=2 is sent as a%3D1%26b%3D2.
            HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("nrs_url", LOOKUP_URL) + "?url=" + URLEncoder.encode(url, "UTF-8")).openConnection();
            // Connecting and reading are each limited to ten seconds, which bounds how long the
            // calling thread waits on a silent server.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Any status other than 200 leaves reply null, exactly as a failed connection does.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                reply = StreamUtils.readString(connection.getInputStream());
            }
            connection.disconnect();
        } catch (IOException e) {
            // no reply: the handler's fallback
        }
        try {
            // The host is taken from the same address that was looked up, and the rules are
            // rebuilt here so they match the settings at this moment.
            return new NrsQueryHandler(url, receiver).parseAndDispatchRules(Uri.parse(url).getHost(), url, reply, rules());
        } catch (JSONException e) {
            // A JSON error is rethrown unchecked, so check declares no checked exception to its
            // callers.
            throw new IllegalStateException(e);
        }
    }

    /** The rule sets of the verdict, in the form NrsQueryHandler reads. */
    private static String rules() throws JSONException {
        Context context = MobileSecurityApplication.getAppContext();
        JSONArray ruleSets = new JSONArray();
        // The rule sets are added independently. With both features off the array stays empty and
        // only the default NONE applies.
        if (ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.ENABLE_BROWSING_PROTECTION)) {
            ruleSets.put(blockWhenRated("harmful"));
        }
        if (ProtectionFeature.PARENTAL_CONTROL.isActive(context)) {
            for (OrspCommon.OrspCategory category : OrspCommon.OrspCategory.values()) {
                // 0: the category is blocked
                if (ParentalControlSettings.getInstance().getValue(category.code) == 0) {
                    ruleSets.put(blockWhenRated(category.code));
                }
            }
        }
        // Example: with browsing protection on and only gambling blocked, this gives
        // default_action NONE and rule_sets holding the harmful rule followed by the gambling
        // rule.
        return new JSONObject().put("default_action", "NONE").put("rule_sets", ruleSets).toString();
    }

    private static JSONObject blockWhenRated(String category) throws JSONException {
        // The rule set matches when the service rates the page above 0 in this category id, and
        // then blocks it. A gambling rating of 0 leaves the page allowed, while any positive
        // rating blocks it.
        JSONObject rule = new JSONObject().put("id", category).put("op", ">").put("value", 0);
        return new JSONObject().put("rules", new JSONArray().put(rule)).put("action", "BLOCK");
    }

    /** Returns {@link #STATUS_ACTIVE} or {@link #STATUS_UNAVAILABLE}. */
    public static int getStatusCode() {
        Context context = MobileSecurityApplication.getAppContext();
        boolean protectionOn = ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.ENABLE_BROWSING_PROTECTION);
        // Both conditions must hold. With protection on but the accessibility service disabled,
        // the status is still unavailable.
        if (!protectionOn || !FsAccessibility.isServiceEnabled(context)) {
            return STATUS_UNAVAILABLE;
        }
        return STATUS_ACTIVE;
    }
}
