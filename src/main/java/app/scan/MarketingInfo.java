/*
 * Builds attribution data in two ways. The constructor packs an event type and a referrer string
 * into a JSONObject. getMarketingParams collects the UTM fields and the promotion id from
 * ReferrerHelper into a map, skipping null or empty values.
 */
package app.scan;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Marketing attribution of this installation: the campaign (referrer) it came from. Sent to the
 * analytics service with AppState.sendMarketing.
 */
public final class MarketingInfo {

    private static final String[] UTM_PARAMS = {
            "utm_source", "utm_medium", "utm_term", "utm_content", "utm_campaign"};

    /** {"type": type, "referrer": referrer}; a null referrer is left out. */
    public final JSONObject data = new JSONObject();

    /**
     * @param type     what happened, for example "install"
     * @param referrer the referrer query, such as "utm_source=x&utm_term=y"
     */
    public MarketingInfo(String type, String referrer) {
        try {
            data.put("type", type);
            // org.json removes a key when put is given a null value, which is why a null referrer
            // is absent. A JSONException is only logged, and data is left partly filled.
            data.put("referrer", referrer);
        } catch (JSONException e) {
            Logger.error("Upstream.MarketingInfo", e.toString());
        }
    }

    /**
     * The campaign parameters known for this installation: the UTM fields of the stored referrer
     * and the launcher promotion id. Empty values are left out.
     */
    public static HashMap<String, String> getMarketingParams(Context context) {
        HashMap<String, String> params = new HashMap<>();
        for (String name : UTM_PARAMS) {
            // Each UTM key is looked up on its own, so a referrer with only utm_source yields a
            // one-entry map.
            String value = ReferrerHelper.getReferrerParam(name);
            if (!TextUtils.isEmpty(value)) {
                params.put(name, value);
            }
        }
        String promoId = ReferrerHelper.getPromoId(context);
        if (!TextUtils.isEmpty(promoId)) {
            params.put("promo_id", promoId);
        }
        return params;
    }
}
