/*
 * Declares the pages of the main screen and the one call that switches between them.
 * ScanStateHandler and NavigationMenuManager pass a PageType to showPage on the main screen's
 * PageNavigator.
 */
package com.telteno.ms.ui.pagenavigation;

/**
 * Switches the page shown in the main screen.
 */
public interface IPageNavigator {

    /**
     * The pages of the main screen. The ordinal travels in the "pagetype" intent extra, in saved
     * state and in messages, so constants must never be reordered; MainActivity accepts the
     * ordinals from HOME to SETTINGS from an intent, so SETTINGS stays last.
     */
    enum PageType {
        HOME,
        SAFE_HOME,
        ANTI_VIRUS,
        FINDER,
        APPLICATION_PRIVACY,
        PARENTAL_CONTROL,
        SAFE_BROWSER,
        BANKING_PROTECTION,
        YOUNITED,
        STATISTICS,
        SUBSCRIBE,
        UNINSTALL,
        CROSS_PROMO,
        ABOUT,
        SETTINGS
    }

    /**
     * Shows the page of the given type, if it may be shown now.
     */
    void showPage(PageType pageType);
}
