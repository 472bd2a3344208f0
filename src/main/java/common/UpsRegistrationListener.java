package common;

/**
 * Receives the values that the UPS server returns when the push id of the device is registered.
 */
public interface UpsRegistrationListener {
    /** The name of the Safe profile that the device belongs to. */
    void onSafeProfileName(String safeProfileName);

    /** The installation id that the server gave this installation. */
    void onInstallationId(String installationId);
}
