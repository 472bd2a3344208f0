/*
 * Two ways to add to the state sent with events: merge a JSON object's fields in, or set one key
 * to a JSON object.
 */
package app.scan;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The state the analytics client sends with every event (network, client, user): parts are merged
 * in or put under a key.
 */
interface Upstream {
    void mergeState(JSONObject json) throws JSONException;

    void putState(String key, JSONObject value) throws JSONException;
}
