/*
 * Carries out the push-ID registration queued by UpsManager. It builds a client for the tenant's
 * UPS endpoint, sends the stored push ID, and saves or tracks the values the server reports back.
 * If the call fails while the device is not on network type 1, UpsManager is subscribed to network
 * changes, and its callback enqueues the work again.
 */
package com.telteno.ms.ups;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.telteno.ms.ccr.CcrManager;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.tracking.TrackingHelper;

import app.scan.PromotionWindow;
import common.ReceiverRegistry;
import app.scan.ProtectionStateTracker;
import common.UserAgentProvider;
import common.UpsRegistrationListener;

public class UpsService extends JobIntentService {
    static void enqueueRegistration(Context context, Intent intent) {
        // Every registration is enqueued with the same job id and this service class, as
        // JobIntentService requires for work sharing one id.
        enqueueWork(context, UpsService.class, 1004, intent);
    }

    @Override
    public final void onHandleWork(Intent intent) {
        if ("ups_register_pns_id".equals(intent.getAction())) {
            UserAgentProvider provider;
            try {
                CcrManager ccrManager = new CcrManager();

                String endpoint = getEndpoint();
                String userAgent = PromotionWindow.buildUserAgent(this, "UPS/na");

                provider = new UserAgentProvider(this, endpoint, ccrManager.getRegistry(), userAgent);
            }
            catch (NullPointerException e) {
                // A NullPointerException while building the client ends the work without
                // scheduling any retry.
                return;
            }

            String pnsId = ApplicationSettings.getInstance().getString(ApplicationSettings.Key.PUSH_CLIENT_ID);
            UpsRegistrationListener upsWrapperListener = new UpsRegistrationListener() {
                @Override
                public void onSafeProfileName(String safeProfileName) {
                    ApplicationSettings.getInstance().setString(ApplicationSettings.Key.SAFE_PROFILE_NAME, safeProfileName);
                }

                @Override
                public void onInstallationId(String fsInstallationId) {
                    TrackingHelper.getInstance().trackEvent(45, fsInstallationId);
                }
            };

            // The status comes back as a number compared below; the listener callbacks store the
            // profile name and track the installation id as event 45.
            int status = provider.client.registerPns(pnsId, upsWrapperListener);

            // Statuses 200 and 304 count as success. Example: status 500 while the network type is
            // 0 subscribes UpsManager, but the same status while the type is 1 schedules nothing.
            if (200 != status && 304 != status && 1 != ProtectionStateTracker.getNetworkType(this)) {
                // Registration failed: listen for network changes and retry later.
                ReceiverRegistry.getInstance().register(UpsManager.getInstance());
            }
        }
    }

    private String getEndpoint() {
        // Both %1$s placeholders take the tenant ID, so tenant "abc" appears in both the host and
        // the path; a missing tenant ID is formatted as the text "null".
        String tenantId = ApplicationSettings.getInstance().getString(ApplicationSettings.Key.TENANT_ID);

        //noinspection ConstantConditions,ConstantConditions
        // The system property ups_url points the service at another machine.
        return String.format(System.getProperty("ups_url", "https://%1$s.service.example/ups/v1/tenants/%1$s/"), tenantId);
    }
}
