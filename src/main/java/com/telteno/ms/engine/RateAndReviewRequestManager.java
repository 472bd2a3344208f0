/*
 * Keeps a one-time rating prompt. isRequestDue decides at app start whether the user qualifies,
 * markRequestShown records that the prompt appeared, and requestReview starts the review. All
 * three share one stored status in ApplicationSettings. markRequestShown moves it only from 0 to
 * 1, and requestReview always sets 2, so once either has run, isRequestDue returns false for good.
 */
package com.telteno.ms.engine;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;

/**
 * Decides when the user is asked to rate the app and starts Google Play's in-app review. The
 * progress is kept in RATE_AND_REVIEW_REQUEST_STATUS: 0 not asked yet, 1 the request was shown,
 * 2 the review was asked for. The user is asked at most once.
 */
public final class RateAndReviewRequestManager {
    private static final int STATUS_NOT_REQUESTED = 0;
    private static final int STATUS_REQUEST_SHOWN = 1;
    private static final int STATUS_REVIEW_OPENED = 2;

    /** The app must have been installed this long before the user is asked. */
    private static final long MIN_INSTALL_AGE_MILLIS = 7L * 24L * 3600L * 1000L;

    private RateAndReviewRequestManager() {
    }

    /** Records that the rating request was shown, so it is not shown again. */
    public static void markRequestShown() {
        ApplicationSettings settings = ApplicationSettings.getInstance();
        // Only the first step from 0 moves the status. If the review was already asked for (2),
        // the status is left alone, so it never falls back to 1.
        if (settings.getInt(ApplicationSettings.Key.RATE_AND_REVIEW_REQUEST_STATUS) == STATUS_NOT_REQUESTED) {
            settings.put(ApplicationSettings.Key.RATE_AND_REVIEW_REQUEST_STATUS, STATUS_REQUEST_SHOWN);
        }
    }

    /**
     * Asks Google Play for its in-app review flow and shows it. Where Play gives none (no Play
     * Store on the device), the app's page opens in the installed app store through a market:
     * link instead; without a store app nothing opens. The request counts as answered either way.
     */
    public static void requestReview(final Activity activity) {
        // Written before the null check and before Play answers, so the request counts as answered
        // even when nothing is shown at all.
        ApplicationSettings.getInstance().put(ApplicationSettings.Key.RATE_AND_REVIEW_REQUEST_STATUS, STATUS_REVIEW_OPENED);
        if (activity == null) {
            return;
        }
        final ReviewManager reviewManager = ReviewManagerFactory.create(activity);
        // The listener runs once Play's asynchronous request completes. launchReviewFlow needs the
        // ReviewInfo carried by that result, so the two calls must happen in this order.
        reviewManager.requestReviewFlow().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                reviewManager.launchReviewFlow(activity, task.getResult());
            } else {
                openStorePage(activity);
            }
        });
    }

    private static void openStorePage(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
        // The store opens in its own task, so Back from it returns to the app.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No app store is installed.
        }
    }

    /**
     * Whether the request is due at app start: never asked, installed for a week and holding a
     * licence that is in force. Users without a licence or with a lapsed one are not asked.
     */
    static boolean isRequestDue(Context context) {
        // Checked first, so that no licence or package lookup happens once the user has been
        // asked.
        if (ApplicationSettings.getInstance().getInt(ApplicationSettings.Key.RATE_AND_REVIEW_REQUEST_STATUS) != STATUS_NOT_REQUESTED) {
            return false;
        }
        ServiceState state = FsmsUpdateInformation.getInstance(context).getState();
        // A missing state is treated like Undefined, so an installation that was never activated
        // is not asked.
        if (state == null || state == ServiceState.Undefined || state == ServiceState.Expired) {
            return false;
        }
        long installedAt;
        try {
            installedAt = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            // Without an install time the age cannot be judged, so the request stays off.
            return false;
        }
        // Example: an install 8 days ago gives 691,200,000 ms, which is at least 604,800,000, so
        // the request is due. One 6 days ago gives 518,400,000, which is not due. Exactly seven
        // days counts as due because of >=.
        return System.currentTimeMillis() - installedAt >= MIN_INSTALL_AGE_MILLIS;
    }
}
