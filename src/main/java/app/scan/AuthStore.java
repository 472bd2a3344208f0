package app.scan;

/**
 * The options store the karma authorisation (AuthManager) is created with.
 */
public interface AuthStore {
}
