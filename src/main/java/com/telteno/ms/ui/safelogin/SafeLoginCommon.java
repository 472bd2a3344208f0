/*
 * Holds the enums that the sign-in screen and its launchers share; SafeLoginActivity reads
 * SafeLoginState from the launch extra, falls back to STATE_LOGIN, and uses it to pick which
 * redirect value counts as success.
 */
package com.telteno.ms.ui.safelogin;

/**
 * Types shared by the Safe sign-in screen and the code that opens it.
 */
public final class SafeLoginCommon {
    /**
     * A holder of nested types only, so it is never created.
     */
    private SafeLoginCommon() {
    }

    /** What the sign-in screen is opened for; it picks the page and what the callback may store. */
    public enum SafeLoginState {
        /** The signed-in user's Safe home page. */
        STATE_SHOW_HOMEPAGE,
        /** First sign-in, which provisions the licence. */
        STATE_LOGIN,
        /** Sign-in as another profile. */
        STATE_SWITCH_USER,
        /** Upgrade of the signed-in account. */
        STATE_UPGRADE,
        /** Upgrade that only fetches the client credentials. */
        STATE_UPGRADE_TO_GET_CCR_CREDENTIALS
    }

    /** State of the sign-in page as the view model publishes it. */
    public enum UiState {
    }
}
