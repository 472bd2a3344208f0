/*
 * Static entry point in front of one shared UpstreamImplementation. Calls for configuration, user
 * and enablement update its fields on the caller's thread and then queue a task on its executor to
 * act on them. init supplies the Storage and Context and queues the setup tasks. The track helpers
 * build a JSON message with buildMessage, add a section for their type and pass it to sendJson,
 * while trackEvent queues a TrackTask instead.
 */
package app.scan;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UpstreamApi {
    static final UpstreamImplementation pipeline = new UpstreamImplementation();
    /**
     * Created by the first init and reused by later calls.
     */
    private static Storage store = null;

    public static void init(Context context) {
        if (store == null) {
            store = new PreferenceStore(context);
        }
        UpstreamImplementation impl = pipeline;
        Storage storage = store;
        // The first init with a non-null context sets config and context and queues Setup and
        // StoreInitTask, and a later init with a non-null context skips this block. A first init
        // with a null context sets only config and queues nothing. A null-context init after setup
        // queues both tasks again, and StoreInitTask receives the null argument.
        if (storage != null && (impl.context == null || context == null)) {
            impl.config = storage;
            if (impl.context == null) {
                impl.context = context;
            }
            if (impl.context != null) {
                // Setup is an inner class, so it is created through impl.new.
                impl.executor.submit(impl.new Setup(impl));
                impl.executor.submit(new StoreInitTask(impl, storage, context));
            }
        }
    }

    public static void sendEvent(String url, HashMap<String, String> payload, HashMap<String, String> valuesMap) {
        pipeline.sendToUrl(url, payload, valuesMap);
    }

    public static void setEnabled(boolean enabled) {
        UpstreamImplementation impl = pipeline;
        // The flag is set immediately, and OptOutTask receives the value read back from
        // impl.enabled.
        impl.enabled = enabled;
        impl.executor.submit(new OptOutTask(impl, impl.enabled));
    }

    public static void updateConfig(SafeParcelReader update) {
        UpstreamImplementation impl = pipeline;
        SafeParcelReader current = impl.parcelReader;
        // The update is merged field by field: each non-null field of update overwrites the one in
        // the current reader, and null fields keep their old value. ConfigTask then gets the
        // merged reader, not update.
        if (update.ˎ != null) {
            current.ˎ = update.ˎ;
        }
        if (update.ˏ != null) {
            current.ˏ = update.ˏ;
        }
        if (update.ˋ != null) {
            current.ˋ = update.ˋ;
        }
        if (update.ॱ != null) {
            current.ॱ = update.ॱ;
        }
        if (update.ˊ != null) {
            current.ˊ = update.ˊ;
        }
        impl.executor.submit(new ConfigTask(impl, impl.context, impl.parcelReader));
    }

    public static void setUser(User user) {
        UpstreamImplementation impl = pipeline;
        User personInfo = impl.registry;
        // A null user clears the stored id, and a user whose id is null leaves it unchanged.
        // Otherwise the id is copied onto the shared registry object, which is then handed to
        // UserTask.
        if (user == null) {
            personInfo.id = null;
        } else if (user.id != null) {
            personInfo.id = user.id;
        }
        impl.executor.submit(new UserTask(impl, impl.registry));
    }

    public static void trackEvent(Payload payload) {
        UpstreamImplementation impl = pipeline;
        // A null payload queues a TrackTask with null JSON.
        JSONObject json = payload != null ? payload.data : null;
        impl.executor.submit(new TrackTask(impl, json));
    }

    public static void flush() {
        UpstreamImplementation impl = pipeline;
        impl.executor.submit(new FlushTask(impl));
    }

    /**
     * For example, buildMessage("launch", null, true) yields
     * {"type":"launch","consent":{"force_send":true}}. A JSONException is logged and the partly
     * built object is still returned.
     */
    static JSONObject buildMessage(String type, ErrorInfo errorInfo, boolean consentValue) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            if (errorInfo != null) {
                json.put("error", errorInfo.message);
            }
            if (consentValue) {
                JSONObject consent = new JSONObject();
                consent.put("force_send", true);
                json.put("consent", consent);
            }
        } catch (JSONException e) {
            Logger.error("Upstream.UpstreamApi", e.toString());
            Logger.error("Upstream.UpstreamApi", Log.getStackTraceString(e));
        }
        return json;
    }

    /**
     * Adds a nested status object whose type is up.toString(); a JSONException is logged and
     * leaves json without status.
     */
    static void putStatus(JSONObject json, AppState.Status up) {
        try {
            JSONObject status = new JSONObject();
            status.put("type", up.toString());
            json.put("status", status);
        } catch (JSONException e) {
            Logger.error("Upstream.UpstreamApi", e.toString());
            Logger.error("Upstream.UpstreamApi", Log.getStackTraceString(e));
        }
    }

    public static void trackLaunch() {
        JSONObject json = buildMessage("launch", null, true);
        pipeline.sendJson(json);
    }

    public static void trackMarketing(MarketingInfo info) {
        JSONObject json = buildMessage("marketing", null, true);
        try {
            // If this put fails, the message is still sent without the marketing section.
            json.put("marketing", info.data);
        } catch (JSONException e) {
            Logger.error("Upstream.UpstreamApi", e.toString());
            Logger.error("Upstream.UpstreamApi", Log.getStackTraceString(e));
        }
        pipeline.sendJson(json);
    }

    public static void trackInteraction(String type, String viewId, String elementId, JSONObject context, boolean consentValue) {
        JSONObject json = buildMessage("user_interaction", null, consentValue);
        JSONObject interaction = new JSONObject();
        try {
            if (context != null) {
                interaction.put("context", context);
            }
            // In org.json, put with a null value removes the key, so a null type, viewId or
            // elementId leaves that field out.
            interaction.put("type", type);
            interaction.put("view_id", viewId);
            interaction.put("element_id", elementId);
            json.put("user_interaction", interaction);

            // sendJson is inside the try, so a JSONException here means nothing is sent, unlike
            // trackMarketing.
            pipeline.sendJson(json);
        } catch (JSONException e) {
            Logger.error("Upstream.UpstreamApi", e.toString());
            Logger.error("Upstream.UpstreamApi", Log.getStackTraceString(e));
        }
    }

    public static void trackMetrics(List<Payload.Counter> counterList, List<Payload.Gauge> gaugeList) {
        JSONObject json = buildMessage("metric", null, true);
        JSONObject metric = new JSONObject();
        JSONArray counters = new JSONArray();
        // Both lists must be non-null. Empty lists give empty counter and gauge arrays, and each
        // entry is converted with its own toJson.
        for (Payload.Counter counter : counterList) {
            counters.put(counter.toJson());
        }
        JSONArray gauges = new JSONArray();
        for (Payload.Gauge gauge : gaugeList) {
            gauges.put(gauge.toJson());
        }
        try {
            metric.put("counter", counters);
            metric.put("gauge", gauges);
            json.put("metric", metric);
            pipeline.sendJson(json);
        } catch (JSONException e) {
            Logger.error("Upstream.UpstreamApi", e.toString());
            Logger.error("Upstream.UpstreamApi", Log.getStackTraceString(e));
        }
    }
}
