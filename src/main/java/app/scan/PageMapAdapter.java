/*
 * Captures Map<String, LearnMoreEntry> as a Gson type token for adapter lookup.
 */
package app.scan;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

public final class PageMapAdapter extends TypeToken<Map<String, LearnMoreConfig.LearnMoreSet.LearnMoreEntry>> {
}
