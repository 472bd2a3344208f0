/*
 * Static helpers around the install referrer string kept in the tracking settings. It is read as
 * &-separated key=value pairs, and only five utm keys are kept. Built sources and fetched
 * referrers are both reported as tracking event 26. The promo id is read from a private
 * SharedPreferences file named after the package. fetchInstallReferrer queries the Play install
 * referrer service asynchronously and keeps its client in a static field across calls.
 */
package app.scan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.telteno.ms.tracking.TrackingHelper;

import java.util.HashMap;
import java.util.Map;

public final class ReferrerHelper {

    private static InstallReferrerClient connection = null;

    public static boolean isReferrerEmpty() {
        if (!TextUtils.isEmpty(((TrackingHelper) TrackingHelper.getInstance()).settings.getString(TrackingHelper.TrackingSettingsKey.REFERRER))) {
            return false;
        }
        return true;
    }

    public final static boolean isParamMissing(final String param) {

        // Returns true when the stored referrer is empty, when the key is absent or not one of the
        // five kept utm keys, or when its value is empty.
        if (!TextUtils.isEmpty(((TrackingHelper) TrackingHelper.getInstance()).settings.getString(TrackingHelper.TrackingSettingsKey.REFERRER))) {
            final String referrer = ((TrackingHelper) TrackingHelper.getInstance()).settings.getString(TrackingHelper.TrackingSettingsKey.REFERRER);
            if (!TextUtils.isEmpty(!TextUtils.isEmpty(referrer) ? parseReferrer(referrer).get(param) :
                    null)) {
                return false;
            } else {
                return true;
            }
        }
        return true;

    }

    public final static String getReferrer() {
        return ((TrackingHelper) TrackingHelper.getInstance()).settings.getString(TrackingHelper.TrackingSettingsKey.REFERRER);
    }

    public final static String getReferrerParam(final String param) {
        final String referrer = ((TrackingHelper) TrackingHelper.getInstance()).settings.getString(TrackingHelper.TrackingSettingsKey.REFERRER);
        return !TextUtils.isEmpty(referrer) ? parseReferrer(referrer).get(param) : null;
    }

    public static boolean isLauncherGenerated() {
        final String source = getReferrerParam(UTM_SOURCE);
        // True when utm_source is either the client or the launcher marker, so a referrer built by
        // reportSource counts whichever branch chose the source.
        if (CLIENT_GENERATED.equals(source) || LAUNCHER_GENERATED.equals(source)) {
            return true;
        }
        return false;
    }

    public final static void reportSource(final Context context, final String keyword) {
        final String source;

        final String promoId = readPromoId(context);

        if (!TextUtils.isEmpty(promoId)) {
            source = LAUNCHER_GENERATED;
        } else {
            source = CLIENT_GENERATED;
        }

        // %1s sets a width of one, not a positional index, so arguments go in order: source
        // client_generated and keyword foo give utm_source=client_generated&utm_term=foo. The
        // keyword is not encoded, so an & or = inside it would split into extra pairs when parsed.
        final String referral = String.format("utm_source=%1s&utm_term=%2s", source, keyword);

        TrackingHelper.getInstance().trackEvent(26, referral);
    }

    public final static String getPromoId(final Context context) {
        final String promoId = readPromoId(context);
        // A null stored value becomes an empty string, so callers never get null.
        return TextUtils.isEmpty(promoId) ? "" : promoId;
    }

    private final static String readPromoId(final Context context) {
        // The preferences file name is the package name with the fixed suffix appended, so each
        // installed package reads its own file.
        final String promoIdPersistentType = context.getPackageName() + PROMOTION_ID;
        final SharedPreferences sharedPrefs = context.getSharedPreferences(promoIdPersistentType, Context.MODE_PRIVATE);

        return sharedPrefs.getString(PROMOTION_ID_KEY, "");
    }

    private static Map<String, String> parseReferrer(String query) {
        final Map<String, String> queryPairs = new HashMap<String, String>();
        if (query != null && query.length() > 0) {
            final String[] pairs = query.split("&");
            for (final String pair : pairs) {
                // Each pair must split into exactly two parts, so a=b=c and a bare key are
                // skipped, and a later duplicate key overwrites the earlier one. Example:
                // utm_source=x&foo=y&utm_term=z gives {utm_source=x, utm_term=z}.
                final String[] keyValue = pair.split("=");
                if (keyValue.length == REFERRER_KEY_VALUE_CNT) {
                    final String key = keyValue[0];
                    if (UTM_SOURCE.equals(key) || UTM_MEDIUM.equals(key) || UTM_TERM.equals(key) || UTM_CONTENT.equals(key) || UTM_CAMPAIGN.equals(key)) {
                        queryPairs.put(key, keyValue[1]);
                    }
                }
            }
        }
        return queryPairs;
    }

    public final static void fetchInstallReferrer(final Context context) {
        // The client is built once and reused by later calls.
        if(connection == null){
            // build() throws IllegalArgumentException for a null context.
            connection = InstallReferrerClient.newBuilder(context).build();
        }
        connection.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerServiceDisconnected() {
            }

            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                switch (responseCode) {
                    // Response code 0 is InstallReferrerResponse.OK. Other codes report nothing
                    // and leave the connection open.
                    case 0:
                        ReferrerDetails referrerResponse = null;
                        try {
                            referrerResponse = connection.getInstallReferrer();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        } finally {
                            // The connection is ended whether or not the fetch threw. A
                            // RemoteException leaves the response null, so nothing is tracked.
                            connection.endConnection();
                        }
                        if (referrerResponse != null) {
                            final String referrer = referrerResponse.getInstallReferrer();
                            TrackingHelper.getInstance().trackEvent(26, referrer);
                        }
                        break;
                    default:
                        break;
                }
            }
        });

    }

    private final static String PROMOTION_ID = "FSLauncherPrefs";

    private final static String PROMOTION_ID_KEY = "FSLauncherPromoIdKey";

    private final static String CLIENT_GENERATED = "client_generated";

    private final static String LAUNCHER_GENERATED = "launcher_generated";

    private final static String UTM_SOURCE = "utm_source";

    private final static String UTM_MEDIUM = "utm_medium";

    private final static String UTM_TERM = "utm_term";

    private final static String UTM_CONTENT = "utm_content";

    private final static String UTM_CAMPAIGN = "utm_campaign";

    private final static int REFERRER_KEY_VALUE_CNT = 2;

}
