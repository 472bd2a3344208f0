/*
 * Builds the URL and the URL-encoded form parameters for each MessageType. Callers set key,
 * updateProperties and apiVersion as a message needs, then call buildUrl and buildParams with the
 * same type; buildParams routes to one private builder and passes its table through encodeParams.
 * Values come from FsmsUpdateInformation, DeviceInfo, Build, the default locale and the anti-theft
 * state.
 */
package app.scan;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import androidx.core.R;

import com.telteno.common.PackageUtility;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FSMSPasswordUtility;
import com.telteno.ms.settings.FsmsUpdateInformation;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.AbstractCollection;
import java.util.Hashtable;
import java.util.Locale;

public final class UpdateRequestBuilder {
    public Context context = null;
    private String hydraVersion = "";
    /**
     * Activation code from the caller: sent as AVS_ID_CODE for mmtActivate and as KEY for
     * mmtLongKeyActivate, so it must be non-null there because Hashtable rejects null values.
     */
    public String key = null;
    /**
     * Keyed values supplying URLs and NEW_KEY; buildUrl for mmtSoftwareDownload and
     * mmtPromotionMessage, and buildKeyAcceptParams, read it without a null check, so it must be
     * set for those.
     */
    public Hashtable<String, String> updateProperties = null;
    /**
     * Sent as API_VERSION in promotion requests.
     */
    public String apiVersion = "";

    public UpdateRequestBuilder(Context context) {
        this.context = context;
    }

    /**
     * Activation and update types share buildActivationParams; mmtAntitheftResponseMessage,
     * mmtRemoteSettingsResponse, mmtSendGoogleCloudClientId and mmtAntitheftReset have no builder
     * here and hand null to encodeParams.
     */
    public final Hashtable<String, String> buildParams(MessageType messageType) throws UnsupportedEncodingException {
        Hashtable buildActivationParams;
        switch (messageType) {
            case mmtActivate:
            case mmtLongKeyActivate:
            case mmtUpdate:
            case mmtUpdateGetCCRCredentials:
                buildActivationParams = buildActivationParams(messageType);
                break;
            case mmtActivateKeyAccept:
            case mmtUpdateKeyAccept:
                buildActivationParams = buildKeyAcceptParams(messageType);
                break;
            case mmtSoftwareDownload:
                buildActivationParams = buildDownloadParams();
                break;
            case mmtPromotionMessage:
                buildActivationParams = buildPromotionParams();
                break;
            case mmtRemoteSettingsDownload:
                buildActivationParams = buildRemoteSettingsParams();
                break;
			default:
				buildActivationParams = null;
        }
        return encodeParams(buildActivationParams);
    }

    /**
     * Returns a new table with each value URL-encoded as UTF-8 and keys left as they are, so a b&c
     * becomes a+b%26c. The argument must be non-null, since its keySet is read directly.
     */
    public static Hashtable<String, String> encodeParams(Hashtable<String, String> hashtable) throws UnsupportedEncodingException {
        Hashtable<String, String> hashtable2 = new Hashtable();
        for (String str : hashtable.keySet()) {
            hashtable2.put(str, URLEncoder.encode((String) hashtable.get(str), "UTF-8"));
        }
        return hashtable2;
    }

    private static String normalizeUrl(String str) {
        String replace = str.replace("https://", "");
        return replace.indexOf(':') == -1 ? replace.indexOf('/') == -1 ? new StringBuilder("https://").append(replace).append(":").append(443).toString() : new StringBuilder("https://").append(replace.replaceFirst("/", ":443/")).toString() : "https://" + replace;
    }

    /**
     * API level 30, for example, gives UAnd30_MS_FRONTIER_S.
     */
    private static String platformName() {
        return new StringBuilder("UAnd").append(Build.VERSION.SDK_INT).append("_MS").append("_FRONTIER_S").toString();
    }

    public final String buildUrl(MessageType messageType) {
        String str = null;
        StringBuilder stringBuilder = new StringBuilder("");
        switch (messageType) {
            case mmtActivate:
            case mmtLongKeyActivate:
            case mmtUpdate:
            case mmtUpdateGetCCRCredentials:
            case mmtActivateKeyAccept:
            case mmtUpdateKeyAccept:
                // A run points the licence server elsewhere with the system property update_server_url.
                String licenceServer = System.getProperty("update_server_url");
                if (licenceServer != null) {
                    stringBuilder.append(licenceServer);
                    break;
                }
                // Activation types never use a stored URL; the others prefer updateProperties,
                // then stored property 18, an empty value counting as absent.
                if (messageType != MessageType.mmtActivate && messageType != MessageType.mmtLongKeyActivate) {
                    if (this.updateProperties != null) {
                        str = (String) this.updateProperties.get("avupdate_product_license_information_acceptance");
                    }
                    if (str == null || str.length() == 0) {
                        str = FsmsUpdateInformation.getInstance(this.context).getProperty(18);
                    }
                }
                // A found URL is normalised, otherwise the built-in default host and path are
                // used; an override from the system property is taken without normalisation.
                if (str != null && str.length() > 0) {
                    stringBuilder.append(normalizeUrl(str));
                    break;
                }
                stringBuilder.append("https://");
                stringBuilder.append("msp.vendor.example");
                stringBuilder.append(":");
                stringBuilder.append(Integer.valueOf(443).toString());
                stringBuilder.append("/");
                stringBuilder.append("avs-web/AVS");
                break;
            case mmtSoftwareDownload:
                // This and the promotion URL are appended as stored, with no fallback or
                // normalisation.
                stringBuilder.append((String) this.updateProperties.get("avupdate_product_software_filename"));
                break;
            case mmtPromotionMessage:
                stringBuilder.append((String) this.updateProperties.get("avupdate_services_promotionmessaging_url"));
                break;
            case mmtAntitheftResponseMessage:
                if (this.updateProperties != null) {
                    str = (String) this.updateProperties.get("avupdate_services_anti-theft_response_responseurl");
                }
                // A missing or empty response URL falls back to stored property 26.
                stringBuilder.append(str == null || str.length() == 0 ? FsmsUpdateInformation.getInstance(this.context).getProperty(26) : str);
                break;
            case mmtRemoteSettingsDownload:
                stringBuilder.append(FsmsUpdateInformation.getInstance(this.context).getRemoteSettingsDownloadUrl());
                break;
            case mmtRemoteSettingsResponse:
                stringBuilder.append(FsmsUpdateInformation.getInstance(this.context).getRemoteSettingsResponseUrl());
                break;
            case mmtSendGoogleCloudClientId:
                stringBuilder.append(FsmsUpdateInformation.getInstance(this.context).getCloudClientIdUrl());
                break;
            case mmtAntitheftReset:
                // When properties exist and hold a reset URL, it is taken from them; otherwise
                // stored property 32 is used.
                if (this.updateProperties == null || this.updateProperties.get("avupdate_services_anti-theft_response_reseturl") == null) {
                    stringBuilder.append(FsmsUpdateInformation.getInstance(this.context).getProperty(32));
                    break;
                }
                // Only null is checked, so an empty reset URL is used as given.
                stringBuilder.append((String) this.updateProperties.get("avupdate_services_anti-theft_response_reseturl"));
                break;
        }
        return stringBuilder.toString();
    }

    /**
     * Collects device, locale, account and anti-theft fields for activation and update requests.
     * Every value put must be non-null, since Hashtable rejects nulls, which is why IMEI and IMSI
     * fall back to empty strings.
     */
    private Hashtable<String, String> buildActivationParams(MessageType messageType) {
        Hashtable<String, String> hashtable = new Hashtable();
        hashtable.put("PLATFORM", platformName());
        FsmsUpdateInformation instance = FsmsUpdateInformation.getInstance(this.context);
        String avsIdCode = instance.getAvsIdCode();
        String licenseKey = instance.getKey();
        // mmtActivate sends an empty KEY and the caller's key as AVS_ID_CODE; mmtLongKeyActivate
        // sends the caller's key as KEY and an empty AVS_ID_CODE; the update types send the stored
        // key and stored AVS id code, and mmtUpdateGetCCRCredentials adds an empty
        // CCR_GET_CREDENTIALS.
        switch (messageType) {
            case mmtActivate:
                hashtable.put("KEY", "");
                break;
            case mmtLongKeyActivate:
                hashtable.put("KEY", key);
                break;
            case mmtUpdate:
                hashtable.put("KEY", licenseKey);
                break;
            case mmtUpdateGetCCRCredentials:
                hashtable.put("KEY", licenseKey);
                hashtable.put("CCR_GET_CREDENTIALS", "");
                break;
        }
        String imei = DeviceInfo.getImei(this.context);
        String str = "IMEI";
        if (imei == null) {
            imei = "";
        }
        hashtable.put(str, imei);
        switch (messageType) {
            case mmtActivate:
                hashtable.put("AVS_ID_CODE", key);
                // PREV_AVS_ID_CODE carries the stored code only when one exists.
                if (avsIdCode != null) {
                    hashtable.put("PREV_AVS_ID_CODE", avsIdCode);
                    break;
                }
                break;
            case mmtLongKeyActivate:
                hashtable.put("AVS_ID_CODE", "");
                break;
            case mmtUpdate:
            case mmtUpdateGetCCRCredentials:
                hashtable.put("AVS_ID_CODE", avsIdCode);
                break;
        }
        str = "IMSI";
        String imsi = DeviceInfo.getImsi(this.context) != null ? DeviceInfo.getImsi(this.context) : "";
        hashtable.put(str, imsi);
        // Spaces become underscores, so a model ab cd is sent as ab_cd; DEVICE_ID, OS and FIRMW
        // are left out when empty.
        if (!(Build.MODEL.replace(' ', '_') == null || Build.MODEL.replace(' ', '_').equals(""))) {
            hashtable.put("DEVICE_ID", Build.MODEL.replace(' ', '_'));
        }
        if (!(Build.VERSION.RELEASE == null || Build.VERSION.RELEASE.equals(""))) {
            hashtable.put("OS", Build.VERSION.RELEASE);
        }
        String str3 = Build.ID;
        String str4;
        if (!(str3 == null || str3.equals(""))) {
            hashtable.put("FIRMW", str3);
        }
        String str2 = "en";
        str = "DEV_LANG";
        // Both language fields carry the default locale's text, such as en_US.
        if (Locale.getDefault().toString() != null) {
            str4 = Locale.getDefault().toString();
        } else {
            str4 = str2;
        }
        hashtable.put(str, str4);
        hashtable.put("AV_LANG", str4);
        hashtable.put("AV_VER", PackageUtility.getAppVersion(this.context));
        if (!(this.hydraVersion == null || this.hydraVersion.equals(""))) {
            hashtable.put("HYDRA_VER", this.hydraVersion);
        }
        // CLIENT_TYPE is 0 unless FeatureFlags.getInstance throws Resources.NotFoundException, in
        // which case it is left out.
        try {
            FeatureFlags.getInstance();
            hashtable.put("CLIENT_TYPE", "0");
        } catch (Resources.NotFoundException e) {
        }

        str3 = ApplicationSettings.getInstance().getString(ApplicationSettings.Key.EMAIL_ADDRESS);
        if (str3 != null) {
            hashtable.put("EMAIL_ADDRESS", str3);
        }
        Context context = this.context;
        AntiTheftManager instance2 = AntiTheftManager.getInstance();
        boolean adminActive = DeviceAdminHelper.getInstance().isAdminEnabled();
        boolean auxEnabled = new R.aux(instance2.context).isLocationEnabled();
        ProtectionFeature finder = ProtectionFeature.FINDER;
        // AT_STATUS sums flags. With either finder resource flag set and FINDER active, locate
        // adds 2, alarm 1 and lock 16 where each command is enabled and supported; with a flag set
        // but FINDER inactive these give 0; with neither flag, an enabled device admin gives 16.
        // auxEnabled adds 4, instance2.enabled 8 and a master password 32, so locate and lock with
        // auxEnabled and a password give 2+16+4+32 = 54.
        int i;
        if (context.getResources().getBoolean(finder.enabledResId) || context.getResources().getBoolean(finder.secondaryResId)) {
            if (ProtectionFeature.FINDER.isActive(context)) {
                AbstractCollection commands = instance2.getCommands().getEnabledCommands();
                if (commands.contains(AntiTheftSettings.Command.COMMAND_LOCATE) && instance2.isCommandSupported(AntiTheftSettings.Command.COMMAND_LOCATE)) {
                    i = 2;
                } else {
                    i = 0;
                }
                if (commands.contains(AntiTheftSettings.Command.COMMAND_ALARM) && instance2.isCommandSupported(AntiTheftSettings.Command.COMMAND_ALARM)) {
                    i++;
                }
                if (commands.contains(AntiTheftSettings.Command.COMMAND_LOCK) && instance2.isCommandSupported(AntiTheftSettings.Command.COMMAND_LOCK)) {
                    i += 16;
                }
            } else {
                i = 0;
            }
        } else if (adminActive) {
            i = 16;
        } else {
            i = 0;
        }
        if (auxEnabled) {
            i += 4;
        }
        if (instance2.enabled) {
            i += 8;
        }
        hashtable.put("AT_STATUS", Integer.toString(FSMSPasswordUtility.hasMasterPassword() ? i + 32 : i));
        return hashtable;
    }

    /**
     * KEY is empty for mmtActivateKeyAccept and the stored key for mmtUpdateKeyAccept; NEW_KEY
     * must be present in updateProperties, as Hashtable rejects null.
     */
    private Hashtable<String, String> buildKeyAcceptParams(MessageType messageType) {
        Hashtable<String, String> hashtable = new Hashtable();
        hashtable.put("PLATFORM", platformName());
        String licenseKey = FsmsUpdateInformation.getInstance(this.context).getKey();
        switch (messageType) {
            case mmtActivateKeyAccept:
                hashtable.put("KEY", "");
                break;
            case mmtUpdateKeyAccept:
                hashtable.put("KEY", licenseKey);
                break;
        }
        hashtable.put("NEW_KEY", (String) this.updateProperties.get("avupdate_product_license_information_key"));
        String imei = DeviceInfo.getImei(this.context);
        String str = "IMEI";
        if (imei == null) {
            imei = "";
        }
        hashtable.put(str, imei);
        return hashtable;
    }

    /**
     * Unlike activation, IMEI is left out rather than sent empty when unavailable.
     */
    private Hashtable<String, String> buildDownloadParams() {
        Hashtable<String, String> hashtable = new Hashtable();
        hashtable.put("PLATFORM", platformName());
        hashtable.put("KEY", FsmsUpdateInformation.getInstance(this.context).getKey());
        String imei = DeviceInfo.getImei(this.context);
        if (imei != null) {
            hashtable.put("IMEI", imei);
        }
        return hashtable;
    }

    /**
     * Sends the stored AVS id code, apiVersion and the default locale as both DEV_LANG and
     * AV_LANG, using en only if the locale text is null.
     */
    private Hashtable<String, String> buildPromotionParams() {
        String str = "en";
        Hashtable<String, String> hashtable = new Hashtable();
        hashtable.put("AVS_ID_CODE", FsmsUpdateInformation.getInstance(this.context).getAvsIdCode());
        hashtable.put("API_VERSION", this.apiVersion);
        Locale.getDefault();
        String str2 = "DEV_LANG";
        if (Locale.getDefault().toString() != null) {
            str = Locale.getDefault().toString();
        }
        hashtable.put(str2, str);
        hashtable.put("AV_LANG", str);
        return hashtable;
    }

    /**
     * Sends the stored key and remote settings file id; both must be non-null.
     */
    private Hashtable<String, String> buildRemoteSettingsParams() {
        Hashtable<String, String> hashtable = new Hashtable();
        FsmsUpdateInformation instance = FsmsUpdateInformation.getInstance(this.context);
        hashtable.put("KEY", instance.getKey());
        hashtable.put("FILE_ID", instance.getRemoteSettingsFileId());
        return hashtable;
    }
}
