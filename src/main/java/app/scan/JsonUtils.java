/*
 * Static helpers that deep-merge one org.json object into another and compare JSON values.
 */
package app.scan;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/** JSON helpers of the analytics client. */
final class JsonUtils {
    private JsonUtils() {
    }

    /**
     * Copies the members of source into target, objects member by member; with overwrite false,
     * members the target has are kept. Returns whether the target changed.
     */
    static boolean merge(JSONObject source, JSONObject target, boolean overwrite) throws JSONException {
        boolean changed = false;
        for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = source.get(key);
            Object old = target.opt(key);
            // Two nested objects are merged recursively instead of replaced, so {a:{x:1}} merged
            // into {a:{y:2}} gives {a:{x:1,y:2}}.
            if (value instanceof JSONObject && old instanceof JSONObject) {
                changed |= merge((JSONObject) value, (JSONObject) old, overwrite);
            } else if ((old == null || overwrite) && !isEqual(value, old)) {
                // A nested object is copied by reparsing its text, so target never shares it with
                // source. With overwrite false, merging {a:1} into {a:2} leaves a as 2 and returns
                // false.
                target.put(key, value instanceof JSONObject ? new JSONObject(value.toString()) : value);
                changed = true;
            }
        }
        return changed;
    }

    /** Whether two JSON values are the same (objects by their text). */
    static boolean isEqual(Object first, Object second) {
        if (first == null || second == null) {
            return first == second;
        }
        // Objects compare by their toString text and all other values by equals, so an Integer 1
        // and a Double 1.0 count as different.
        return first instanceof JSONObject ? first.toString().equals(second.toString()) : first.equals(second);
    }
}
