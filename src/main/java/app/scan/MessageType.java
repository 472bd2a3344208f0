/*
 * Names the server message kinds; UpdateRequestBuilder switches on them to choose a URL and form
 * parameters.
 */
package app.scan;

public enum MessageType {
    mmtActivate,
    mmtLongKeyActivate,
    mmtUpdate,
    mmtUpdateGetCCRCredentials,
    mmtActivateKeyAccept,
    mmtUpdateKeyAccept,
    mmtSoftwareDownload,
    mmtPromotionMessage,
    mmtAntitheftResponseMessage,
    mmtRemoteSettingsDownload,
    mmtRemoteSettingsResponse,
    mmtSendGoogleCloudClientId,
    mmtAntitheftReset
}
