/*
 * Coordinates an uploader, a network monitor and a shared JSON state, pushing uploader work onto
 * one single-thread executor so those calls run one at a time in submission order. Setup must run
 * first: it creates the monitor and the uploader and subscribes to network changes, which are
 * merged into the state on the executor. State changes pass a copy of the state to the uploader
 * only when something changed and the uploader exists. sendToUrl builds an endpoint URL and
 * sendJson copies a payload before queueing its send.
 */
package app.scan;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the Upstream contract.
 *
 * Uploads and state changes are handed to a single worker thread.
 */
final class UpstreamImplementation implements Upstream {

    /**
     * Must be set before Setup runs, because the NetworkMonitor is built from it.
     */
    Context context = null;

    /**
     * Stays null until Setup runs; the state methods check for this, while queued tasks assume it
     * is set.
     */
    Uploader uploader = null;
    Storage config = null;
    final SafeParcelReader parcelReader = new SafeParcelReader();
    final Registry registry = new Registry();
    NetworkMonitor monitor = null;

    boolean started = false;

    boolean enabled = false;

    /**
     * Written by mergeState and putState, both from callers and from network-change tasks on the
     * executor.
     */
    private final JSONObject state = new JSONObject();
    /**
     * A single worker thread means queued tasks never overlap and run in the order submitted.
     */
    final ExecutorService executor = Executors.newSingleThreadExecutor();

    public UpstreamImplementation() {
    }


    /**
     * Returns false for a null or malformed URL; true only means the endpoint change was queued,
     * not that it has already been applied.
     */
    public final boolean sendToUrl(String url, HashMap<String, String> headers, HashMap<String, String> parameter) {
        if (url == null) {
            return false;
        }

        // Example: base "U" becomes "U/tenant/T/topic/analytics/contentformat/base-v2-client",
        // where T is the value of parcelReader.ˏ.
        String fullUrl = String.format(Locale.US, "%s/tenant/%s/topic/analytics/contentformat/base-v2-client", url, this.parcelReader.ˏ);
        if (parameter != null && !parameter.isEmpty()) {
            String delimiter = "?";
            for (Map.Entry<String, String> property : parameter.entrySet()) {
                // Parameters are appended without URL-encoding, the first after "?" and the rest
                // after "&"; HashMap iteration fixes no order, so {a=1, b=2} may come out as
                // "?a=1&b=2" or "?b=2&a=1".
                fullUrl = String.format(Locale.US, "%s%s%s=%s", fullUrl, delimiter, property.getKey(), property.getValue());
                delimiter = "&";
            }
        }

        URL transformed;
        try {
            transformed = new URL(fullUrl);
        } catch (MalformedURLException e) {
            Logger.error("Upstream.UpstreamImplementation", e.toString());
            Logger.error("Upstream.UpstreamImplementation", Log.getStackTraceString(e));
            return false;
        }

        // Headers and endpoint are applied on the executor, after any previously queued uploads.
        this.executor.submit(new Callable<Object>() {
            private SSLSocketFactory sslSocketFactory = null;

            @Override
            public final Object call() {
                UpstreamImplementation.this.uploader.setHeaders(headers);
                UpstreamImplementation.this.uploader.setEndpoint(transformed, null);
                return null;
            }
        });
        return true;
    }

    public final void sendJson(JSONObject json) {
        try {
            // The string round trip gives a deep copy, so later changes to json by the caller do
            // not affect the queued send; a parse failure is logged and nothing is sent.
            final JSONObject copy = new JSONObject(json.toString());
            this.executor.submit(new Callable<Object>() {
                @Override
                public final Object call() {
                    UpstreamImplementation.this.uploader.send(copy);
                    return null;
                }
            });
        } catch (JSONException e) {
            Logger.error("Upstream.UpstreamImplementation", e.toString());
            Logger.error("Upstream.UpstreamImplementation", Log.getStackTraceString(e));
        }
    }

    @Override
    public final void mergeState(JSONObject json) throws JSONException {
        // The uploader is updated only when merge returns true, and it receives a copy rather than
        // the live state object.
        if (JsonUtils.merge(json, this.state, true) && this.uploader != null) {
            this.uploader.updateState(new JSONObject(this.state.toString()));
        }
    }

    @Override
    public final void putState(String key, JSONObject value) throws JSONException {
        // For an existing key, the state is updated when the new value differs; for a missing key,
        // only when the value is non-null. In org.json, putting a null value removes the key.
        if (this.state.has(key) ? !JsonUtils.isEqual(value, this.state.get(key)) : value != null) {
            this.state.put(key, value);
            if (this.uploader != null) this.uploader.updateState(new JSONObject(this.state.toString()));
        }
    }

    /**
     * Creates the monitor, then the uploader that depends on it, then subscribes to network
     * changes; this must run before any task that uses uploader or monitor.
     */
    final class Setup implements Callable<Object> {
        final UpstreamImplementation owner;

        public Setup(UpstreamImplementation owner) {
            this.owner = owner;
        }

        @Override
        public final Object call() {
            this.owner.monitor = new NetworkMonitor(UpstreamImplementation.this.context);
            this.owner.uploader = new Uploader(UpstreamImplementation.this.config, "0.0.0-SNAPSHOT", this.owner.monitor);

            UpstreamImplementation.this.monitor.listeners.add(new NetworkMonitor.ConnectionListener() {
                @Override
                public final void onNetworkChanged(boolean connected, String name,String name2) {
                    try {
                        // Builds {"network":{"carrier":name2,"connection":name}} and merges it on
                        // the executor, so updates from the monitor's callback are ordered with
                        // the other queued tasks.
                        final JSONObject network_state = new JSONObject();
                        final JSONObject details = new JSONObject();
                        details.put("carrier",name2);
                        details.put("connection",name);
                        network_state.put("network",details);

                        executor.submit(new Callable<Object>() {
                            @Override
                            public final Object call() throws JSONException {
                                owner.mergeState(network_state);
                                return null;
                            }
                        });
                    } catch (JSONException e) {
                        Logger.error("Upstream.UpstreamImplementation", e.toString());
                        Logger.error("Upstream.UpstreamImplementation", Log.getStackTraceString(e));
                    }
                }
            });
            return null;
        }
    }
}
