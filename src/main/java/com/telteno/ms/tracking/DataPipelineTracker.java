/*
 * Forwards numbered tracking events to the AppState analytics pipeline, turning each event ID and
 * its positional arguments into a named event, view, gauge, error or marketing record. The
 * constructor initialises AppState, sends the tenant id and license state, and registers for
 * service updates, credential changes and settings changes. Afterwards onSettingChanged resends
 * the tenant id, and events 6 and 22 resend license state. trackEvent is synchronized, so the
 * one-time analytics start and the read-then-reset of accessibility counters during a heartbeat
 * are not interleaved between threads. Callers must pass the argument count and types each case
 * indexes, or the array access or cast throws.
 */
package com.telteno.ms.tracking;

import android.content.Context;
import android.text.TextUtils;

import com.telteno.ms.accessibility.FsAccessibility;
import com.telteno.ms.doorman.DoormanHelper;
import com.telteno.ms.doorman.DoormanHelperListener;
import com.telteno.ms.doorman.DoormanServicesJSON;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

import app.scan.AppState;
import app.scan.Credentials;
import app.scan.ErrorInfo;
import app.scan.InfectionCounter;
import app.scan.Logger;
import app.scan.MarketingInfo;
import app.scan.MessageCallback;
import app.scan.NotificationManagerHelper;
import app.scan.Payload;
import app.scan.ProtectionManager;
import core.UserIdentifier;

import org.json.JSONException;
import org.json.JSONObject;

public class DataPipelineTracker implements ITrackingHelper, Logger.LogSink, MessageCallback, Credentials.Listener {
    /**
     * Set on the first event 0 so AppState.start runs once per tracker instance; it is only read
     * and written inside the synchronized trackEvent.
     */
    private boolean analyticsStarted = false;

    DataPipelineTracker(Context context) {
        Logger.setLogger(this);
        // AppState.init has to come before sendTenantId and sendLicenseUpdate below, since both
        // send through AppState.
        AppState.init(context);
        // The tenant id is sent once at startup; onSettingChanged resends it whenever the TENANT_ID
        // setting changes.
        sendTenantId();

        // doormanListener is declared further down, but field initialisers run before the
        // constructor body, so it is already set when added here.
        DoormanHelper.getInstance().listeners.add(doormanListener);
        Credentials.addListener(this);
        sendLicenseUpdate();

        // Registered last; from here on a TENANT_ID change reaches onSettingChanged and resends
        // the tenant id.
        ApplicationSettings.getInstance().addListener(this);
    }

    private final DoormanHelperListener doormanListener = new DoormanHelperListener() {
        // Reads the analytics URL, headers and params from allowed_apis.dis2.analytics; every
        // object along that chain must be present, or this throws a NullPointerException.
        @Override public final void onServicesUpdated(final DoormanServicesJSON allowedServices) {
            AppState.configureAnalytics(allowedServices.allowed_apis.dis2.analytics.serviceUrl,
                allowedServices.allowed_apis.dis2.analytics.headers,
                allowedServices.allowed_apis.dis2.analytics.params);
        }
    };

    /**
     * Dispatches on eventID. IDs with no case here, such as 1, 10 and 40, fall out of the switch
     * and send nothing. Most cases read args by position without a length check, so a missing
     * argument throws ArrayIndexOutOfBoundsException, which the JSONException catches do not
     * handle.
     */
    @SuppressWarnings("ConstantConditions")
    @Override public final synchronized void trackEvent(int eventID, Object... args) {
        switch (eventID) {
            case 25:
                AppState.sendEvent("msclient.action.app_process_created", null, null, false);
                break;
            case 43:
                // Events 43, 55 and 42 log the same push-notification dialog view and differ only
                // in the button name; args are type, url and campaign id, as read by
                // buildPushNotificationPayload.
                AppState.sendViewEvent("msclient:view:dialog:push_notification", "action_button", buildPushNotificationPayload(args), true);
                break;
            case 55:
                AppState.sendViewEvent("msclient:view:dialog:push_notification", "close_button", buildPushNotificationPayload(args), true);
                break;
            case 42:
                AppState.sendViewEvent("msclient:view:dialog:push_notification", "back_button", buildPushNotificationPayload(args), true);
                break;
            case 0:
                // Analytics starts on the first event 0 rather than in the constructor; the flag
                // keeps later resumes from starting it again.
                if (!analyticsStarted) {
                    AppState.start();
                    analyticsStarted = true;
                }

                // args[0] is the resumed activity passed by TrackableActivity.onResume; anything
                // else is ignored, and a null view name skips tracking. For example, a view name
                // of settings yields the view msclient:view:settings.
                if (args[0] instanceof TrackableActivity) {
                    TrackableActivity topmoast = (TrackableActivity) args[0];
                    String name = topmoast.getTrackingViewName();

                    if (name != null)
                        AppState.trackView("msclient:view:" + name);
                }
                break;
            case 5:
                if (args[0] instanceof TrackingHelper.ITrackableView) {
                    // Builds the view name the same way as event 0, but from
                    // ITrackableView.getTrackingName.
                    AppState.trackView("msclient:view:" + ((TrackingHelper.ITrackableView) args[0]).getTrackingName());
                }
                break;
            case 6: {
                // This is the heartbeat; license state is resent on every one, before the events
                // below.
                sendLicenseUpdate();

                // equals on the literal is null-safe, but args must still hold at least one
                // element. Only automatic heartbeats add the malware gauge, with infected and
                // suspicious counts from the policy manager, and report notification state.
                if ("automatic".equals(args[0])) {
                    ProtectionManager manager = ProtectionManager.getInstance();
                    AbstractMap gaugeValues = new HashMap<>();
                    InfectionCounter c = manager.policyManager;
                    gaugeValues.put("msclient.featurestatus.av_infection_count", c.infectedCount);
                    gaugeValues.put("msclient.featurestatus.av_pua_count", c.suspiciousCount);
                    Payload.Gauge gauge = new Payload.Gauge("malware", gaugeValues);
                    LinkedList<Payload.Gauge> gauges = new LinkedList<>();
                    gauges.add(gauge);
                    // The first list is sent empty; only the gauge list carries data.
                    AppState.sendGauges(new LinkedList(), gauges);
                    new NotificationManagerHelper(MobileSecurityApplication.getContext()).reportNotificationState();
                }

                JSONObject eventMetadata = new JSONObject();

                try {
                    // The time since the last saved heartbeat is read here, before saveHeartBeat
                    // at the end overwrites it, so each alive event measures from the previous
                    // heartbeat.
                    eventMetadata.put("time_since_last_heartbeat", TrackingHelper.getTimeSinceHeartBeat());
                } catch (JSONException e) { /* ignored */ }

                AppState.sendEvent("alive", eventMetadata, null, true);

                final JSONObject systemUIJSONObject = new JSONObject();
                try {
                    systemUIJSONObject.put("ignored_system_ui_event_count", FsAccessibility.getSystemUiCount());
                } catch (JSONException ex) {
                    // Do nothing
                }

                final JSONObject cocktailBarJSONObject = new JSONObject();
                try {
                    cocktailBarJSONObject.put("ignored_coctailbar_service_event_count", FsAccessibility.getCocktailBarCount());
                } catch (JSONException ex) {
                    // Do nothing
                }

                // The two counters go out as two separate events under the same name, each JSON
                // object holding one key.
                AppState.sendEvent("msclient:ignored_accessibility_events", systemUIJSONObject, null, true);
                AppState.sendEvent("msclient:ignored_accessibility_events", cocktailBarJSONObject, null, true);

                // The counters are reset only after both values were read above, so each heartbeat
                // reports the counts gathered since the previous one.
                FsAccessibility.resetCocktailBarCount();
                FsAccessibility.resetSystemUiCount();
                TrackingHelper.saveHeartBeat();
            }
            break;
            case 11: {
                JSONObject message = new JSONObject();
                try {
                    // SafeBrowserTracker supplies block type, blocked browser and the
                    // HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING setting as read when it handled the
                    // intent.
                    message.put("block_type", args[0]);
                    message.put("blocked_browser", args[1]);
                    message.put("digiparenting_enabled", args[2]);
                } catch (JSONException e) { /* ignored */ }
                AppState.trackView("msclient:view:browser", "block_page", message);
            }
            break;
            case 22:
                sendLicenseUpdate();
                break;
            case 48:
                AppState.trackView("msclient:view:digiparenting_switch_user_init");
                break;
            case 79:
                AppState.sendEvent("guest_mode_exploitation_detected", null, null, false);
                break;
            case 81:
                AppState.sendEvent("time_zone_exploitation_detected", null, null, false);
                break;
            case 54:
                AppState.sendEvent("family_rules_not_supported", null, null, false);
                break;
            case 47:
                AppState.sendEvent("family_rules_enabled_child", null, null, false);
                break;
            case 53:
                AppState.sendEvent("family_rules_enabled_adult", null, null, false);
                break;
            case 41: {
                JSONObject message = new JSONObject();
                try {
                    // String.valueOf turns a null type into the text null before lowercasing;
                    // Locale.US keeps the result independent of the device language, e.g. PROMO
                    // becomes promo.
                    message.put("push_notification_type", String.valueOf(args[0]).toLowerCase(Locale.US));
                    message.put("opt-out", args[1]);
                    message.put("pns_campaign_id", args[2]);
                } catch (JSONException e) { /*ignored*/ }
                AppState.sendEvent("msclient:push_notification:received", message, null, true);
            }
            break;
            case 44:
                AppState.sendViewEvent("msclient:system:push_notification", "notification", buildPushNotificationPayload(args), true);
                break;
            case 31: {
                JSONObject message = new JSONObject();
                try {
                    message.put("type", "completed");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                AppState.sendEvent("registration", message, null, true);
            }
            break;
            case 45: {
                // The cast throws if args[0] is not a String. A null or empty identifier is
                // ignored; otherwise the identity is set, the status is marked COMPLETED and the
                // identity is sent.
                String identifier = (String) args[0];
                if (!TextUtils.isEmpty(identifier)) {
                    AppState.setUserIdentifier(new UserIdentifier(identifier));
                    AppState.setStatus(AppState.Status.COMPLETED);
                    AppState.sendIdentity();
                }
            }
            break;
            case 50: {
                JSONObject message = new JSONObject();
                try {
                    message.put("digiparenting_enabled", args[0]);
                } catch (JSONException e) { /*ignored*/ }
                AppState.sendEvent("msclient:parental_control:time_limit_reached", message, null, false);
            }
            break;
            case 26: {
                String productId = (String) args[0];
                // args[0] must be a String product id; it is sent as an install marketing record.
                AppState.sendMarketing(new MarketingInfo("install", productId));
            }
            break;
            case 57:
                AppState.trackView("license_terms", "ok_button", buildLicenseTermsPayload(args));
                break;
            case 49: {
                JSONObject message = new JSONObject();
                try { message.put("result", args[0]); } catch (JSONException e) { /*ignored*/ }
                // args[0] must be non-null for equals. When it is error, args[1] must be a String
                // that becomes the error reason; any other result attaches no ErrorInfo.
                AppState.sendEvent("msclient:digiparenting:switch_user:finish", message, args[0].equals("error") ? new ErrorInfo((String) args[1], ErrorInfo.Type.OTHER) : null, false);
            }
            break;
            case 61:
                // A wrong argument count or type is swallowed by the catch, so a malformed call
                // sends nothing instead of throwing.
                try {
                    String reason = (String) args[0];
                    Throwable throwable = (Throwable) args[1];
                    AppState.sendError(new ErrorInfo(reason, throwable));
                } catch (Exception ex) {
                    // noop
                }
                break;
            case 62: {
                JSONObject certificateContainer = new JSONObject();
                try {
                    certificateContainer.put("package_name", args[0]);
                } catch (JSONException e) { /* ignored */ }
                AppState.sendEvent("msclient:tampering_check:wrong_certificate", certificateContainer, null, true);
                // The tampering events 62 to 64 and scan failure 67 call flush right after
                // sending, unlike most other events.
                AppState.flush();
            }
            break;
            case 63: {
                JSONObject packageNamesContainer = new JSONObject();
                try {
                    packageNamesContainer.put("expected_package_name", args[0]);
                    packageNamesContainer.put("current_package_name", args[1]);
                } catch (JSONException e) { /* ignored */ }
                AppState.sendEvent("msclient:tampering_check:wrong_package_name", packageNamesContainer, null, true);
                AppState.flush();
            }
            break;
            case 64: {
                JSONObject packageNamesContainer = new JSONObject();
                try {
                    packageNamesContainer.put("package_name", args[0]);
                    packageNamesContainer.put("installer_name", args[1]);
                } catch (JSONException e) { /* ignored */ }
                AppState.sendEvent("msclient:tampering_check:wrong_installer_name", packageNamesContainer, null, true);
                AppState.flush();
            }
            break;
            case 66:
                // The whole case sits inside the catch, so any exception, including one from
                // sendEvent, is swallowed; event 65 works the same way.
                try {
                    JSONObject message = new JSONObject();
                    message.put("fail_reason", args[0]);
                    AppState.sendEvent("msclient:push_service_registration_completed", message, null, false);
                } catch (Exception ex) {
                    // noop
                }
                break;
            case 67: {
                JSONObject payload = new JSONObject();
                try {
                    payload.put("error", args[0]);
                    payload.put("job_type", args[1]);
                } catch (JSONException e) { /* ignored */ }
                AppState.sendEvent("msclient:ultralight:file_scan_failed", payload, null, true);
                AppState.flush();
            }
            break;

            case 68: {
                JSONObject payload = new JSONObject();
                try {
                    payload.put("forced", args[0]);
                    payload.put("source", args[1]);
                } catch (JSONException e) { /* ignored */ }
                AppState.sendEvent("msclient:cosmos_manager:cosmos_settings_request", payload, null, false);
            }
            break;

            case 69:
                AppState.sendEvent("msclient:action:ccr_credentials_from_msp_received", null, null, false);
                break;
            case 51:
                AppState.sendEvent("msclient:digiparenting:cosmos_refresh_push_msg_received",
                    new JSONObject(), null, false);
                break;
            case 52: {
                JSONObject payload = new JSONObject();
                try {
                    payload.put("response_code", args[0]);
                } catch (JSONException e) { /* ignored */ }
                AppState.sendEvent("msclient:digiparenting:cosmos_settings_received", payload, null, false);
            }
            break;

            case 65:
                try {
                    JSONObject message = new JSONObject();
                    message.put("fcm_status", args[0]);
                    message.put("fcm_error", args[1]);
                    AppState.sendEvent("msclient:fcm_registration_completed", message, null, false);
                } catch (Exception ex) {
                    // noop
                }
                break;
            case 58:
                AppState.trackView("license_terms", "messageEulaChangedViewSkipButton", buildEulaChangedData(args));
                break;
            case 59:
                AppState.trackView("license_terms", "messageEulaChangedViewLicenseTermsLinkAction", buildEulaChangedData(args));
                break;
            case 60:
                AppState.trackView("license_terms", "messageEulaChangedViewPrivacyTermsLinkAction", buildEulaChangedData(args));
                break;
            case 56:
                AppState.sendDocumentEvent("license_terms", buildLicenseTermsPayload(args));
                break;
            case 70: {
                // Eight positional arguments are expected, in the order of the keys below; fewer
                // throws ArrayIndexOutOfBoundsException.
                JSONObject json = new JSONObject();
                try {
                    json.put("is_background_restricted", args[0]);
                    json.put("app_standby_bucket", args[1]);
                    json.put("is_power_save_mode", args[2]);
                    json.put("is_device_idle_mode", args[3]);
                    json.put("is_interactive", args[4]);
                    json.put("battery_percentage", args[5]);
                    json.put("is_ignoring_battery_optimizations", args[6]);
                    json.put("when", args[7]);
                } catch (JSONException e) { }
                AppState.sendEvent("current_power_settings", json, null, false);
            }
            break;
            case 71: {
                JSONObject json = new JSONObject();
                try {
                    json.put("failed_user_agent", args[0]);
                } catch (JSONException e) { }
                AppState.sendEvent("safe_browser_user_agent_regular_expression_failed", json, null, false);
            }
            break;
            case 86:
                AppState.sendEvent("screen_pinning_exploitation_detected", null, null, false);
                break;
            case 80:
                // args[0] must already be a JSONObject; it is sent as the event data unchanged.
                AppState.sendEvent("notification_channel_status", (JSONObject) args[0], null, false);
                break;

            case 72:
                AppState.sendEvent("huawei_ultra_battery_exploitation_detected", null, null, false);
                break;

            case 73:
                AppState.sendViewEvent("msclient:view:huawei_ultra_battery_instructions");
                break;

            case 74:
                AppState.sendViewEvent("msclient:view:huawei_ultra_battery_instructions", "settings_button", null, false);
                break;

            case 75:
                AppState.sendViewEvent("msclient:view:huawei_ultra_battery_instructions", "continue_button", null, false);
                break;

            case 76:
                AppState.sendViewEvent("msclient:view:huawei_ultra_battery_instructions_followup");
                break;

            case 77:
                AppState.sendViewEvent("msclient:view:huawei_ultra_battery_instructions_followup", "yes_button", null, false);
                break;

            case 78:
                AppState.sendViewEvent("msclient:view:huawei_ultra_battery_instructions_followup", "no_button", null, false);
                break;

            case 82: {
                JSONObject json = new JSONObject();
                try {
                    json.put("activity_variant", args[0]);
                    // A null second argument leaves pressed_button out of the payload, so only
                    // activity_variant is sent.
                    if (args[1] != null) {
                        json.put("pressed_button", args[1]);
                    }
                } catch (JSONException ignore) {
                }
                AppState.sendEvent("background_restriction_warning_activity", json, null, false);
            }
            break;

            case 83:
                AppState.sendEvent("pc_settings_cleared_bug_detected", null, null, true);
                break;
            case 84:
                AppState.sendEvent("pc_settings_cleared_bug_instructions_shown", null, null, false);
                break;
            case 85:
                AppState.sendEvent("pc_settings_cleared_bug_fixed", null, null, true);
                break;
        }
    }

    /**
     * Shared by events 42, 43, 44 and 55; expects type, url and campaign id at positions 0 to 2,
     * with the type lowercased the same way as event 41.
     */
    private static JSONObject buildPushNotificationPayload(Object[] args) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("push_notification_type", String.valueOf(args[0]).toLowerCase(Locale.US));
            payload.put("url", args[1]);
            payload.put("pns_campaign_id", args[2]);
        } catch (JSONException e) { /*ignored*/ }
        return payload;
    }

    /**
     * Used by events 56 and 57; only args[0], the terms version, is read.
     */
    private static JSONObject buildLicenseTermsPayload(Object[] args) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("version", args[0]);
        } catch (JSONException e) { /*ignored*/ }
        return payload;
    }

    /**
     * Builds the same single version field as buildLicenseTermsPayload, for the EULA-changed
     * events 58 to 60.
     */
    private static JSONObject buildEulaChangedData(final Object[] data) {
        final JSONObject eProperties = new JSONObject();
        try {
            eProperties.put("version", data[0]);
        } catch (JSONException e) {
            // ignored
        }
        return eProperties;
    }

    /**
     * Sends the license state and expiry as a v1.0 payload. The expiry is the Date in epoch
     * milliseconds as a decimal string; a date at 1500000000000 ms becomes "1500000000000". Called
     * from the constructor and from events 6 and 22.
     */
    private static void sendLicenseUpdate() {
        FsmsUpdateInformation info = FsmsUpdateInformation.getInstance(MobileSecurityApplication.getContext());
        JSONObject payload = new JSONObject();
        try {
            payload.put("license", info.getState().toString());
            payload.put("expires_at", Long.valueOf(info.getExpiryDate().getTime()).toString());
        } catch (JSONException e) { /*ignored*/ }
        AppState.sendPayload(new Payload("v1.0", payload));
    }

    /**
     * Reads the current TENANT_ID setting and sends it with the fixed tag safe and the default
     * locale's language code, e.g. en.
     */
    private static void sendTenantId() {
        final String tenantId = ApplicationSettings.getInstance().getString(ApplicationSettings.Key.TENANT_ID);
        Object[] os = {"safe", tenantId};
        AppState.sendSafeParcel(new SafeParcelReader("safe", tenantId, Locale.getDefault().getLanguage()));
    }

    @Override public final void log(int logLevel, @SuppressWarnings("unused") String name, String message) {
        Object[] os = {logLevel, name, message};
    }

    @Override public final void warn(@SuppressWarnings("unused") String name, String message) {
        Object[] os = {6, name, message};
    }

    /**
     * Passes the switch straight to AppState; this class keeps no flag of its own.
     */
    @Override public final void setTrackingEnabled(boolean enabled) {
        AppState.setTrackingEnabled(enabled);
    }

    /**
     * The value is cast to ApplicationSettings.Key, so callers must pass a Key or null; only a
     * TENANT_ID change resends the tenant id.
     */
    @Override public final void onSettingChanged(Object value) {
        if ((ApplicationSettings.Key) value == ApplicationSettings.Key.TENANT_ID) {
            MobileSecurityApplication.getContext();
            sendTenantId();
        }
    }

    /**
     * Asks the DoormanHelper client to fetch service information again; nothing is sent through
     * AppState from here.
     */
    @Override public final void refresh() {
        DoormanHelper.getInstance().client.fetchServiceInformation();
    }
}
