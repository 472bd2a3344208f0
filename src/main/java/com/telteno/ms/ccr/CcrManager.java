/*
 * Takes a snapshot of the CCR settings in the constructor: the endpoint from a system property or
 * the string resource, plus the stored UUID and password. The public flags are derived once from
 * those values, so later settings changes are seen only by a new CcrManager. getRegistry checks
 * both flags and builds a fresh client on every call.
 */
package com.telteno.ms.ccr;

import android.content.Context;
import android.text.TextUtils;

import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;

import app.scan.CcrClient;
import app.scan.ProtectionManager;

/**
 * The state of this device's CCR (client credentials registry) client, read when the object is
 * made: whether this build uses CCR, and whether the client credentials (UUID and password, stored
 * on sign-in) are there. getRegistry makes the client that signs requests with them.
 */
public final class CcrManager {

    /** This build has a CCR registration endpoint. */
    public final boolean enabled;

    /** The CCR client UUID and password are both stored. */
    public final boolean hasCredentials;

    private final Context context;
    private final String endpoint;
    private final String clientUuid;
    private final String clientPassword;

    public CcrManager() {
        context = MobileSecurityApplication.getAppContext();
        // The system property ccr_registration_url points the registry at another machine.
        endpoint = System.getProperty("ccr_registration_url", context.getString(R.string.ccr_registration_url));
        // With no property and an empty resource string, CCR stays off.
        enabled = !TextUtils.isEmpty(endpoint);
        ApplicationSettings settings = ApplicationSettings.getInstance();
        clientUuid = settings.getString(ApplicationSettings.Key.CCR_CLIENT_UUID);
        clientPassword = settings.getString(ApplicationSettings.Key.CCR_CLIENT_PASSWORD);
        // Both values must be non-empty; one alone counts as no credentials.
        hasCredentials = !TextUtils.isEmpty(clientUuid) && !TextUtils.isEmpty(clientPassword);
    }

    /**
     * A new CCR client for the stored credentials, or null when CCR is not used or there are no
     * credentials (requests then go without a CCR session). Errors of the client reset the
     * protection (ProtectionManager.onError).
     */
    public CcrClient getRegistry() {
        // Both flags were fixed in the constructor, so this never reads the settings again.
        if (!enabled || !hasCredentials) {
            return null;
        }
        // No app id is known for this client; CcrClient accepts null.
        return new CcrClient(context, endpoint, clientUuid, clientPassword, null, ProtectionManager.getInstance());
    }
}
