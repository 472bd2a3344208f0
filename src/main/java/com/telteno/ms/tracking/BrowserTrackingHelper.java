/*
 * Builds an explicit intent for SafeBrowserTracker for each kind of browser-protection event and
 * starts that service, so the event is reported from the service rather than from the caller. Each
 * method sets one action string and its extras. The service matches on the same action strings and
 * extra keys, so a renamed key or action on either side silently drops the event.
 */
package com.telteno.ms.tracking;

import android.content.Context;
import android.content.Intent;

import com.telteno.ms.push.PushNotificationMessage;

public final class BrowserTrackingHelper {

    /**
     * The reason is passed through unchanged and may be null; the service forwards it as event 10.
     */
    public static void trackSafeBrowser(final Context context, final String reason) {
        Intent intent = new Intent(context, SafeBrowserTracker.class);
        intent.setAction("com.telteno.ms.tracking.TRACK_SAFE_BROWSER");
        intent.putExtra("reason", reason);
        context.startService(intent);
    }

    public static void trackBlockPageShown(
        final Context context,
        final String blockType,
        final String blockedBrowser) {
        Intent intent = new Intent(context, SafeBrowserTracker.class);
        intent.setAction("com.telteno.ms.tracking.TRACK_BLOCK_PAGE_SHOWN");
        intent.putExtra("block.type", blockType);
        intent.putExtra("blocked.browser", blockedBrowser);
        context.startService(intent);
    }

    public static void trackToastShown(
        final Context context,
        final String toastType,
        final String blockedBrowser) {
        Intent intent = new Intent(context, SafeBrowserTracker.class);
        intent.setAction("com.telteno.ms.tracking.TRACK_TOAST_SHOWN");
        intent.putExtra("toast.type", toastType);
        intent.putExtra("blocked.browser", blockedBrowser);
        context.startService(intent);
    }

    public static void trackPushNotificationTapped(
        final Context context,
        final PushNotificationMessage stored) {
        Intent intent = new Intent(context, SafeBrowserTracker.class);
        intent.setAction("com.telteno.ms.tracking.TRACK_PUSH_NOTIFICATION_TAPPED");
        // The message is stored as a Parcelable extra; the service reads it back with
        // getParcelableExtra and skips the event if it comes back null.
        intent.putExtra("push.message", stored);
        context.startService(intent);
    }

    public static void trackUserAgentRegexFailed(final Context context, final String userAgent) {
        Intent intent = new Intent(context, SafeBrowserTracker.class);
        intent.setAction("com.telteno.ms.tracking.TRACK_SAFE_BROWSER_USER_AGENT_REGEX_FAILED");
        intent.putExtra("failed.user.agent", userAgent);
        context.startService(intent);
    }

}
