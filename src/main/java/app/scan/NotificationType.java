package app.scan;

/**
 * Enumeration of supported notification types.
 */
public enum NotificationType {
    /**
     * Each constant is a kind of notification that a feature receiver can register for.
     */
    PUSH_BACKROUND, PUSH_FOREGROUND, COSMOS_REFRESH, ANTITHEFT_FINDER
}
