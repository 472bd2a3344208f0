/*
 * Builds the addresses the sign-in web view loads and reads the values the web flow hands back in
 * its callback URL query. getHomepageUrl and buildActivationUrl produce the outgoing address, with
 * the activation path picked from the SafeLoginState and the query filled from stored settings and
 * Intent extras, while buildFeatureParams yields a separate feature query fragment. The remaining
 * static methods parse a returned URL: error and abort checks, a credentials check, and two
 * extractors that turn query parameters into maps of setting keys for the caller to store. The
 * class keeps no state of its own; stored values are read from ApplicationSettings or the sync
 * manager at call time.
 */
package com.telteno.ms.ui.safelogin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.os.ResultReceiver;
import android.text.TextUtils;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.ui.UiHelper;
import com.telteno.ms.ui.safelogin.SafeLoginCommon.SafeLoginState;

import java.util.HashMap;

import app.scan.ActivationCodes;
import app.scan.DeviceIdProvider2;
import app.scan.FeatureFlags;
import app.scan.ProtectionManager;
import app.scan.SettingKey;

/**
 * The constants name the query parameters used in both directions, so changing a value changes
 * what is sent or what is recognised in a callback.
 */
class SafeLoginUrlUtility
{
    private static final String USER_UUID_PARAM = "user_uuid";
    private static final String LICENSE_UUID_PARAM = "license_uuid";
    private static final String SHARED_SECRET_PARAM = "shared_secret";
    private static final String PROFILE_NAME_PARAM = "profile_name";
    private static final String PROFILE_USER_TYPE_PARAM = "profile_user_type";
    private static final String DEVICE_NAME_PARAM = "device_name";
    private static final String DEVICE_NAME_SHOW_PARAM = "show_name_device";
    private static final String CCR_CLIENT_UUID_PARAM = "user_client_uuid";
    private static final String CCR_CLIENT_PASSWORD_PARAM = "user_client_secret";
    private static final String ERROR_CODE_PARAM = "error_code";
    private static final String ERROR_DESC_PARAM = "error_description";
    private static final String ERROR_MWSED_PARAM = "message";
    private static final String LICENSE_HINT_PARAM = "license_hint";
    private static final String CLIENT_OS_PARAM = "client_os";
    private static final String CLIENT_OS = "mob-android";
    private static final String CREATE_ACCOUNT_MODE_PARAM = "initial_view";
    private static final String INITIAL_VIEW_CREATE_ACCOUNT = "create_account";
    private static final String REDIRECT_URL_PARAM = "redirect_url";
    private static final String ATTRIBUTION_ID_PARAM = "attribution_id";
    private static final String PRODUCT_CATEGORY_PARAM = "product_category";
    private static final String LOCALE_PARAM = "locale";
    private static final String CONSENT_PARAM = "device_data_consented";
    private static final String SUPPORTED_FEATURES_PARAM = "supported_features";
    private static final String UPGRADED_FEATURES_PARAM = "upgraded_features";
    private static final String APP_CONTROL_FEATURE = "APP_CONTROL";
    private static final String SAFE_LOGIN_HOMEPAGE_ROOT = "https://login-na.vendor.example";
    private static final String SAFE_LOGIN_ACTIVATION_ROOT = "https://login-na.vendor.example";
    /**
     * Used as a path segment in both the homepage and activation URLs; buildActivationUrl returns
     * null when it is empty.
     */
    static final String CLIENT_QUERY_VALUE = "frontier_sa";
    private static final String SAFE_REFERRER_PARAM = "referrer";
    private static final String SHOW_ONE_ID_TOP_BAR_PARAM = "hide_oneid_top_bar";

    static String getHomepageUrl()
    {
        // The path is root + "/iframe/-sso/" + CLIENT_QUERY_VALUE + "/", then UiHelper appends the
        // language parameters before the parse and toString round trip.
        Uri cosmosHomepage = Uri.parse(UiHelper.appendLanguageParams(SAFE_LOGIN_HOMEPAGE_ROOT + "/iframe/-sso/" + CLIENT_QUERY_VALUE + "/"));
        return cosmosHomepage.toString();
    }

    static String buildActivationUrl(Intent intent, SafeLoginState state, Context context, String hostname)
    {
        String result = null;

        Uri frontierBaseUri = Uri.parse(SAFE_LOGIN_ACTIVATION_ROOT + "/activate/v2/");
        Uri.Builder builder = frontierBaseUri.buildUpon();
        // Falls back to https if the root string carries no scheme, so the built URL is always
        // absolute.
        String scheme = frontierBaseUri.getScheme();
        if (scheme == null)
        {
            scheme = "https";
        }
        builder.scheme(scheme);
        if (!CLIENT_QUERY_VALUE.isEmpty())
        {
            builder.appendPath(CLIENT_QUERY_VALUE);

            // For STATE_LOGIN the path becomes /activate/v2/<client
            // value>/provision_license/post/, where the empty segment appended last ends the path
            // with a slash.
            String uiFlow;
            switch (state)
            {
                case STATE_LOGIN:
                    uiFlow = "provision_license";
                    break;
                case STATE_SWITCH_USER:
                    uiFlow = "select_profile";
                    break;
                case STATE_UPGRADE:
                case STATE_UPGRADE_TO_GET_CCR_CREDENTIALS:
                    uiFlow = "upgrade";
                    break;
                default:
                    uiFlow = null;
                    break;
            }

            builder.appendPath(uiFlow);
            builder.appendPath("post");
            builder.appendPath("");

            // Only states with an existing account identify it: a stored client UUID is sent under
            // the same name the callback returns (CCR_CLIENT_UUID_PARAM), and without one the
            // stored activation code is sent, formatted, as a license hint.
            if (state == SafeLoginState.STATE_UPGRADE || state == SafeLoginState.STATE_SWITCH_USER || state == SafeLoginState.STATE_UPGRADE_TO_GET_CCR_CREDENTIALS)
            {
                ApplicationSettings settings = ApplicationSettings.getInstance();
                String clientUuid = settings.getString(ApplicationSettings.Key.CCR_CLIENT_UUID);

                if (!TextUtils.isEmpty(clientUuid))
                {
                    builder.appendQueryParameter("user_client_uuid", clientUuid);
                }
                else
                {
                    builder.appendQueryParameter(LICENSE_HINT_PARAM, ActivationCodes.formatCode(settings.getString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE)));
                }
            }

            builder.appendQueryParameter(CLIENT_OS_PARAM, CLIENT_OS);
            // hostMatches can later compare a loaded URL's authority against this same hostname.
            builder.appendQueryParameter(REDIRECT_URL_PARAM, "https://" + hostname);
            builder.appendQueryParameter(PRODUCT_CATEGORY_PARAM, "SECURITY");
            builder.appendQueryParameter(LOCALE_PARAM, ResultReceiver.ReceiverUtils.Companion.getLocaleTag(context));

            // The create-account extra opens the web flow on its sign-up view instead of sign-in.
            if (intent.getBooleanExtra("safe.create.account", false))
            {
                builder.appendQueryParameter(CREATE_ACCOUNT_MODE_PARAM, INITIAL_VIEW_CREATE_ACCOUNT);
            }

            String attributionId = intent.getStringExtra("safe.attribution.id");
            if (!TextUtils.isEmpty(attributionId))
            {
                builder.appendQueryParameter(ATTRIBUTION_ID_PARAM, attributionId);
            }

            // A referrer extra is forwarded only on the first login, not on switch or upgrade.
            if (state == SafeLoginState.STATE_LOGIN)
            {
                String safeReferrer = intent.getStringExtra("safe.referrer");
                if (!TextUtils.isEmpty(safeReferrer))
                {
                    builder.appendQueryParameter(SAFE_REFERRER_PARAM, safeReferrer);
                }
            }

            // The device name is always sent, with show_name_device fixed to "false".
            String deviceName = DeviceIdProvider2.getDeviceName();
            builder.appendQueryParameter(DEVICE_NAME_PARAM, deviceName);
            builder.appendQueryParameter(DEVICE_NAME_SHOW_PARAM, "false");

            FeatureFlags.refresh();
            // "true" when the endpoint template literal is non-empty, "false" otherwise;
            // FeatureFlags.refresh() runs first.
            String digiParentingSupported = "https://%1$s.safe.prd.gw.api.example/cosmos/client-api/v3/clients/me/products/safe".isEmpty() ? "false" : "true";
            builder.appendQueryParameter("digiparenting_supported", digiParentingSupported);

            builder.appendQueryParameter(SHOW_ONE_ID_TOP_BAR_PARAM, "false");

            result = builder.build().toString();
        }

        return result;
    }

    /**
     * A Uri.Builder with no scheme or path prints as
     * "?supported_features=%5B%22APP_CONTROL%22%5D", so removing '?' leaves a bare, already
     * encoded query fragment for the caller to join. upgraded_features is added only in
     * STATE_UPGRADE while the synced app control consent is false.
     */
    static String buildFeatureParams(SafeLoginState state)
    {
        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter(SUPPORTED_FEATURES_PARAM, "[\"" + APP_CONTROL_FEATURE + "\"]");

        if (state == SafeLoginState.STATE_UPGRADE)
        {
            boolean hasAppControlConsent = ProtectionManager.getInstance().getSyncManager().getBooleanSetting(SettingKey.HAS_APP_CONTROL_CONSENT);
            if (!hasAppControlConsent)
            {
                builder.appendQueryParameter(UPGRADED_FEATURES_PARAM, "[\"" + APP_CONTROL_FEATURE + "\"]");
            }
        }

        String result = builder.toString();
        result = result.replace("?", "");

        return result;
    }

    /**
     * Compares the authority case-insensitively, and the authority includes any port, so
     * "host:443" does not match "host".
     */
    static boolean hostMatches(String url, String expectedHost)
    {
        Uri uri = Uri.parse(url);
        return uri.getAuthority().equalsIgnoreCase(expectedHost);
    }

    /**
     * The description is returned only when error_code is present; a description without a code
     * yields null.
     */
    static String getErrorDescription(String uri)
    {
        return Uri.parse(uri).getQueryParameter(ERROR_CODE_PARAM) != null ? Uri.parse(uri).getQueryParameter(ERROR_DESC_PARAM) : null;
    }

    static String getErrorCode(String uri)
    {
        return Uri.parse(uri).getQueryParameter(ERROR_CODE_PARAM);
    }

    /**
     * True only when the "message" parameter equals "aborted" ignoring case; a missing parameter
     * gives false.
     */
    static boolean isAborted(String uri)
    {
        boolean result = false;
        String messageValue = Uri.parse(uri).getQueryParameter(ERROR_MWSED_PARAM);
        if (messageValue != null)
        {
            result = messageValue.equalsIgnoreCase("aborted");
        }
        return result;
    }

    static boolean hasClientCredentials(String uri)
    {
        Uri parsedUri = Uri.parse(uri);
        // Both the client UUID and the client secret must be present and non-empty.
        boolean result = !TextUtils.isEmpty(parsedUri.getQueryParameter(CCR_CLIENT_UUID_PARAM)) && !TextUtils.isEmpty(parsedUri.getQueryParameter(CCR_CLIENT_PASSWORD_PARAM));
        return result;
    }


    /**
     * The map always holds exactly one entry; consent is true only when device_data_consented is
     * "APP_CONTROL" ignoring case, so a value such as "APP_CONTROL,OTHER" gives false.
     */
    static HashMap<SettingKey, Object> parseConsentState(String callbackUrl)
    {
        HashMap<SettingKey, Object> settings = new HashMap<>();

        Uri callbackUri = Uri.parse(callbackUrl);
        String consentValue = callbackUri.getQueryParameter(CONSENT_PARAM);

        boolean hasAppControlConsent = false;

        if (consentValue != null)
        {
            hasAppControlConsent = consentValue.equalsIgnoreCase("APP_CONTROL");
        }

        settings.put(SettingKey.HAS_APP_CONTROL_CONSENT, hasAppControlConsent);

        return settings;
    }

    /**
     * Client credentials are copied when present and the two sign-in flags are always set; unless
     * the state is STATE_UPGRADE_TO_GET_CCR_CREDENTIALS, the account identity parameters are also
     * required and validated below.
     */
    static HashMap<ApplicationSettings.Key, Object> extractSettingsFromUri(String safeLoginCallbackUri, SafeLoginState loginState)
    {
        HashMap<ApplicationSettings.Key, Object> safeLoginSettings = new HashMap<>();

        FeatureFlags.refresh();
        boolean digiParenting = !"https://%1$s.safe.prd.gw.api.example/cosmos/client-api/v3/clients/me/products/safe".isEmpty();

        Uri safeLoginUri = Uri.parse(safeLoginCallbackUri);

        String ccrClientUuid = safeLoginUri.getQueryParameter(CCR_CLIENT_UUID_PARAM);
        String ccrClientPassword = safeLoginUri.getQueryParameter(CCR_CLIENT_PASSWORD_PARAM);

        if (ccrClientUuid != null)
        {
            safeLoginSettings.put(ApplicationSettings.Key.CCR_CLIENT_UUID, ccrClientUuid);
        }

        if (ccrClientPassword != null)
        {
            safeLoginSettings.put(ApplicationSettings.Key.CCR_CLIENT_PASSWORD, ccrClientPassword);
        }

        safeLoginSettings.put(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING, digiParenting);
        safeLoginSettings.put(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_REMOTE_APP_CONTROL, digiParenting);

        if (loginState != SafeLoginState.STATE_UPGRADE_TO_GET_CCR_CREDENTIALS)
        {
            String sharedSecret = safeLoginUri.getQueryParameter(SHARED_SECRET_PARAM);
            String userUuid = safeLoginUri.getQueryParameter(USER_UUID_PARAM);

            String licenseUuid = safeLoginUri.getQueryParameter(LICENSE_UUID_PARAM);
            String profileName = safeLoginUri.getQueryParameter(PROFILE_NAME_PARAM);
            String profileUserType = safeLoginUri.getQueryParameter(PROFILE_USER_TYPE_PARAM);
            String deviceName = safeLoginUri.getQueryParameter(DEVICE_NAME_PARAM);

            // Rejects when the user or license UUID is missing, or when the shared secret is
            // missing outside STATE_UPGRADE and STATE_SWITCH_USER. Rejection replaces the map with
            // an empty one, dropping the credentials and flags gathered above, so the caller gets
            // nothing to store.
            if (userUuid == null || licenseUuid == null
                    || sharedSecret == null && (sharedSecret != null || (loginState != SafeLoginState.STATE_UPGRADE && loginState != SafeLoginState.STATE_SWITCH_USER)))
            {
                Object[] parameters = {sharedSecret, userUuid, licenseUuid};
                safeLoginSettings = new HashMap<>();
            }
            else
            {
                // Upgrade and switch flows may omit the secret; when it is present it is
                // normalised before being stored as the activation code.
                if (sharedSecret != null)
                {
                    safeLoginSettings.put(ApplicationSettings.Key.SAFE_ACTIVATION_CODE, UiHelper.normalizeActivationCode(sharedSecret));
                }

                if (loginState == SafeLoginState.STATE_SWITCH_USER)
                {
                    // Switching to another user marks the browsing history for clearing.
                    safeLoginSettings.put(ApplicationSettings.Key.SHOULD_CLEAR_BROWSING_HISTORY, true);
                }

                safeLoginSettings.put(ApplicationSettings.Key.SAFE_LICENSE_UUID, licenseUuid);
                safeLoginSettings.put(ApplicationSettings.Key.SAFE_USER_UUID, userUuid);
                if (profileName != null)
                {
                    safeLoginSettings.put(ApplicationSettings.Key.SAFE_PROFILE_NAME, profileName);
                }
                if (profileUserType != null)
                {
                    // Stored as a boolean that is true only for "CHILD" ignoring case; any other
                    // type, such as "ADULT", gives false.
                    safeLoginSettings.put(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD, profileUserType.equalsIgnoreCase("CHILD"));
                }
                if (deviceName != null)
                {
                    safeLoginSettings.put(ApplicationSettings.Key.SAFE_DEVICE_NAME, deviceName);
                }
            }
        }

        return safeLoginSettings;
    }
}
