/*
 * Data holders for the analytics upload. Payload pairs a version tag with a ready JSON block.
 * Counter and Gauge each carry a name and a map of values, and both go through one serializer,
 * metricToJson, so the two metric kinds always produce the same JSON shape. The two metric classes
 * differ only in their class, not in their fields or output.
 */
package app.scan;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * A versioned block of data sent to the analytics service as it is (for example the license
 * state), plus the metric types that go with AppState.sendGauges.
 */
public final class Payload {

    public final String version;
    public final JSONObject data;

    public Payload(String version, JSONObject data) {
        this.version = version;
        this.data = data;
    }

    /**
     * A named group of values that only ever grow (counts since installation).
     */
    public static final class Counter {
        public final String name;
        /**
         * Keys may be of any type because they are written through String.valueOf. For example, an
         * Integer key 3 becomes "3".
         */
        public final Map<?, ?> values;

        public Counter(String name, Map<?, ?> values) {
            this.name = name;
            this.values = values;
        }

        public JSONObject toJson() {
            return metricToJson(name, values);
        }
    }

    /**
     * A named group of values that describe the current state (for example infection counts).
     */
    public static final class Gauge {
        public final String name;
        public final Map<?, ?> values;

        public Gauge(String name, Map<?, ?> values) {
            this.name = name;
            this.values = values;
        }

        public JSONObject toJson() {
            return metricToJson(name, values);
        }
    }

    /**
     * {"name": name, "values": {key: value, ...}}; keys are written as strings, and a value that
     * JSON cannot hold (NaN, infinity) is left out.
     */
    static JSONObject metricToJson(String name, Map<?, ?> values) {
        JSONObject json = new JSONObject();
        // valuesJson is built on its own and attached only after the loop, so it holds every entry
        // that could be stored.
        JSONObject valuesJson = new JSONObject();
        try {
            json.put("name", name);
            // A null map still yields an empty "values" object, not a missing key.
            if (values != null) {
                for (Map.Entry<?, ?> entry : values.entrySet()) {
                    // Each entry has its own try, so one non-finite number drops only that key and
                    // the remaining entries are still written.
                    try {
                        valuesJson.put(String.valueOf(entry.getKey()), entry.getValue());
                    } catch (JSONException e) {
                        Logger.warn("Upstream.Payload", "Value of " + entry.getKey() + " left out: " + e);
                    }
                }
            }
            json.put("values", valuesJson);
        } catch (JSONException e) {
            Logger.error("Upstream.Payload", e.toString());
        }
        return json;
    }
}
