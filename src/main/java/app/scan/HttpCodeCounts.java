/*
 * Keeps a running tally of HTTP status codes in a TreeMap from code to count. addAll folds in a
 * list of received codes, mergeFrom adds another tally, and both go through add, which sums into
 * the existing counter. toJson writes each entry under its decimal key, and loadCounts clears the
 * map and rebuilds it from such an object, so the two round-trip. The TreeMap keeps the codes in
 * ascending order when they are written.
 */
package app.scan;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Counts of the HTTP status codes received, one counter per code, persisted as a JSON object keyed
 * by the code in decimal.
 */
public final class HttpCodeCounts {
    /** Number of times each code was received; codes never received are absent. */
    private final Map<Integer, Long> counts = new TreeMap<>();

    /** Counts each code of the list once; -1 (no response) is skipped. */
    public final void addAll(List<Integer> codes) {
        for (Integer code : codes) {
            // Null entries are skipped as well, so a list such as [200, null, -1, 200] leaves 200
            // counted twice and nothing else.
            if (code != null && code.intValue() != -1) {
                add(code.intValue(), 1L);
            }
        }
    }

    /** Adds the other counts into this one; the other is only read. */
    public final void mergeFrom(HttpCodeCounts other) {
        for (Map.Entry<Integer, Long> entry : other.counts.entrySet()) {
            add(entry.getKey().intValue(), entry.getValue().longValue());
        }
    }

    /** Replaces the counts with those of a JSON object written by toJson. */
    public final void loadCounts(JSONObject json) throws JSONException {
        // Clearing first makes the load a replacement rather than a merge. A key that fails to
        // parse throws after the earlier keys were already added.
        counts.clear();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                add(Integer.parseInt(key), json.getLong(key));
            } catch (NumberFormatException e) {
                // The NumberFormatException is rethrown as a JSONException, so a key such as "abc"
                // fails with the same exception type that a bad value raises.
                throw new JSONException("Not a status code: " + key);
            }
        }
    }

    /** Keys are the codes in decimal, as loadCounts reads them. */
    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<Integer, Long> entry : counts.entrySet()) {
            json.put(String.valueOf(entry.getKey()), entry.getValue().longValue());
        }
        return json;
    }

    private void add(int code, long count) {
        // A missing code starts from 0. Adding 3 to an absent 404 stores 3, and adding 2 more
        // stores 5.
        Long old = counts.get(code);
        counts.put(code, (old == null ? 0L : old.longValue()) + count);
    }
}
