package com.telteno.ms.engine;

/**
 * What MainActivity shows first when the user opens the app: a page, a screen or a dialog.
 * ApplicationStartupDialogTypeProvider picks one.
 */
public enum ApplicationStartupDialogType {
    /** Nothing pending: the home page. */
    Home,
    /** The licence has lapsed: the subscribe page. */
    Subscribe,
    /** The protection statistics screen was asked for. */
    Statistics,
    /** The user must sign in to keep remote app control. */
    SafeLoginRequired,
    /** The user is asked to rate the app. */
    RateAndReviewRequest,
    /** A push message waits to be shown as a dialog. */
    PushNotificationDialog,
    /** The promotion for moving to the other product. */
    SidegradePromoDialog,
    /** The terms were updated and must be accepted again. */
    EulaUpdated
}
