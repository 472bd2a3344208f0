/*
 * Started service that receives the intents built by BrowserTrackingHelper and turns each action
 * into a numbered TrackingHelper event, copying the intent extras into positional arguments.
 * Action strings and extra keys must match those used by the helper. An unknown action, a missing
 * action or a null intent sends nothing.
 */
package com.telteno.ms.tracking;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.telteno.ms.push.PushNotificationMessage;
import com.telteno.ms.settings.ApplicationSettings;

/**
 * Service for tracking Safe Browser usage.
 */
public class SafeBrowserTracker extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Object[] os = {intent, flags, startId};

        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            if (action.equals("com.telteno.ms.tracking.TRACK_SAFE_BROWSER")) {
                String reason = intent.getStringExtra("reason");
                TrackingHelper.getInstance().trackEvent(10, reason);
            } else if (action.equals("com.telteno.ms.tracking.TRACK_BLOCK_PAGE_SHOWN")) {
                String blockType = intent.getStringExtra("block.type");
                String blockedBrowser = intent.getStringExtra("blocked.browser");
                // The digital-parenting sign-in flag is read from settings when this intent is
                // handled, not when it was sent, and is added as a third argument.
                TrackingHelper.getInstance().trackEvent(
                    11,
                    blockType, blockedBrowser,
                    ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING));
            } else if (action.equals("com.telteno.ms.tracking.TRACK_TOAST_SHOWN")) {
                String toastType = intent.getStringExtra("toast.type");
                String blockedBrowser = intent.getStringExtra("blocked.browser");
                TrackingHelper.getInstance().trackEvent(
                    40,
                    toastType, blockedBrowser);
            } else if (action.equals("com.telteno.ms.tracking.TRACK_PUSH_NOTIFICATION_TAPPED")) {
                PushNotificationMessage stored = intent.getParcelableExtra("push.message");
                // Type, button URL and campaign id become the three arguments that
                // buildPushNotificationPayload reads for event 44.
                if (stored != null)
                    TrackingHelper.getInstance().trackEvent(44, stored.type, stored.buttonUrl, stored.campaignId);
            } else if (action.equals("com.telteno.ms.tracking.TRACK_SAFE_BROWSER_USER_AGENT_REGEX_FAILED")) {
                String failedUserAgent = intent.getStringExtra("failed.user.agent");
                TrackingHelper.getInstance().trackEvent(71, failedUserAgent);
            }
        }

        // START_NOT_STICKY means the system does not recreate the service by itself after the
        // process is killed; only a new startService call starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
