/*
 * Keeps fourteen per-pathway tallies of how scan lookups were settled (cache, ORSP, karma and
 * scanbox) and turns them into one flat JSON object. The class has no methods that change the
 * counters, so each count starts at zero and is set through the package-visible fields.
 */
package app.scan;

import org.json.JSONException;
import org.json.JSONObject;

final class CacheStats {

    long cacheClean;
    long cache101;
    long cacheNoDetection;
    long cacheDetection;

    long orspClean;
    long orsp101;
    long orspDetection;

    long karmaClean;
    long karma101;
    long karmaDetection;

    long scanboxDetection;
    long scanboxNoDetection;
    long scanboxTooLarge;
    long scanboxIdleSizeExceeded;

    CacheStats() {
    }

    /**
     * Writes every counter as a long under a fixed snake_case key, so a reader of the JSON always
     * finds all fourteen keys, including those whose count is zero.
     */
    final JSONObject toJson() throws JSONException {
        final JSONObject root = new JSONObject();

        root.put("cache_clean", cacheClean);
        root.put("cache_101", cache101);
        root.put("cache_no_detection", cacheNoDetection);
        root.put("cache_detection", cacheDetection);

        root.put("orsp_clean", orspClean);
        root.put("orsp_101", orsp101);
        root.put("orsp_detection", orspDetection);

        root.put("karma_clean", karmaClean);
        root.put("karma_101", karma101);
        root.put("karma_detection", karmaDetection);

        root.put("scanbox_detection", scanboxDetection);
        root.put("scanbox_no_detection", scanboxNoDetection);
        root.put("scanbox_too_large", scanboxTooLarge);
        root.put("scanbox_idle_size_exceeded", scanboxIdleSizeExceeded);

        return root;
    }

}
