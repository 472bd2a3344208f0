/*
 * Handles queued work that asks a doorman server for service information. It reads connection
 * details and parallel arrays of service names and versions from the intent extras, then pairs the
 * names and versions into a map. It sends one request with a new DoormanClient2 and hands the JSON
 * reply, as a string, to the listeners of the shared DoormanClient instance. Any other action, and
 * any request with a missing or empty value, ends with no request sent.
 */
package com.telteno.doorman;

import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.JobIntentService;

import java.util.HashMap;

import app.scan.ActivationCodes;
import app.scan.CcrClient;
import app.scan.DoormanClient;
import app.scan.DoormanClient2;
import app.scan.HttpClientFactory;

import org.json.JSONObject;

public final class DoormanService extends JobIntentService {
    public static final Companion Companion = new Companion((byte) 0);

    public final void onHandleWork(Intent intent) {

        String action = intent.getAction();
        Bundle extras = intent.getExtras();
        if (action == null) {
            return;
        }
        // The switch compares the hash of the action first and equals then confirms the match, so
        // another action with an equal hash is still ignored.
        switch (action.hashCode()) {
            case 94374192:
                if (action.equals("action_get_service_information")) {
                    String doormanUrl;
                    String simpleUsername;
                    String simplePassword;
                    String userAgent;
                    String[] serviceNames;
                    int[] serviceVersions;
                    JSONObject jObject;
                    // Each extra is read separately, so a missing Bundle gives null for every
                    // value, and the check below then rejects it.
                    if (extras == null) {
                        doormanUrl = null;
                    } else {
                        doormanUrl = extras.getString("key_doorman_url");
                    }
                    if (extras == null) {
                        simpleUsername = null;
                    } else {
                        simpleUsername = extras.getString("key_simple_username");
                    }
                    if (extras == null) {
                        simplePassword = null;
                    } else {
                        simplePassword = extras.getString("key_simple_password");
                    }
                    if (extras == null) {
                        userAgent = null;
                    } else {
                        userAgent = extras.getString("key_user_agent");
                    }
                    if (extras == null) {
                        serviceNames = null;
                    } else {
                        serviceNames = extras.getStringArray("key_service_names");
                    }
                    if (extras == null) {
                        serviceVersions = null;
                    } else {
                        serviceVersions = extras.getIntArray("key_service_versions");
                    }
                    // Names and versions are matched by index, so the arrays must be the same
                    // length; e.g. names {a, b} with versions {3} end the call without a request.
                    if (doormanUrl == null || doormanUrl.length() == 0
                            || simpleUsername == null || simpleUsername.length() == 0
                            || simplePassword == null || simplePassword.length() == 0
                            || userAgent == null || userAgent.length() == 0
                            || serviceNames == null || serviceNames.length == 0
                            || serviceVersions == null || serviceVersions.length == 0
                            || serviceNames.length != serviceVersions.length) {
                        return;
                    }
                    HashMap<String, Integer> serviceNameVerHash = new HashMap<>();
                    int count = serviceNames.length;

                    // A repeated service name keeps the version from its last position, since put
                    // overwrites the earlier entry.
                    for (int i = 0; i < count; ++i) {
                        serviceNameVerHash.put(serviceNames[i], serviceVersions[i]);
                    }

                    CcrClient registry = DoormanClient.defaultRegistry;
                    HttpClientFactory connectionFactory = HttpClientFactory.create();
                    ActivationCodes activationCodes = new ActivationCodes();
                    // The reply's jsonObject may be null; in that case the listeners receive null
                    // instead of a string.
                    jObject = new DoormanClient2(doormanUrl, registry, connectionFactory, userAgent, activationCodes, simpleUsername, simplePassword).requestServiceInfo(serviceNameVerHash).jsonObject;
                    DoormanClient doormanClient = DoormanClient.instance;
                    // Without a shared DoormanClient instance the work ends in a
                    // NullPointerException, after the request has already been sent.
                    if (doormanClient == null) {
                        throw new NullPointerException();
                    }
                    doormanClient.notifyListeners(jObject != null ? jObject.toString() : null);
                }
                break;
            case 0:
                break;
            default:
                break;
        }
    }


    public static final class Companion {
        private Companion() {
        }

        public Companion(byte b) {
            this();
        }
    }

}
