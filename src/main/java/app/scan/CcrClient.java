package app.scan;

import android.content.Context;

/**
 * CcrClient class is a wrapper for the CcrCore.
 *
 * @see CcrCore
 */
public final class CcrClient {


    /**
     * Reports errors of the CcrCore.
     *
     * @see CcrClient#CcrClient
     */
    public interface ErrorCallback {
        public void onError();
    }

    private final CcrCore core;

    /**
     * Builds the CcrCore from the given parameters.
     *
     * @param context                 context
     * @param ccrRegistrationEndpoint CCR URL
     * @param clientUuid              CCR Client UUID
     * @param clientPassword          CCR Client password
     * @param appId                   CCR Client App id
     * @param cb                      called on errors
     */
    public CcrClient(Context context,
                     String ccrRegistrationEndpoint,
                     String clientUuid,
                     String clientPassword,
                     String appId, ErrorCallback cb) {
        // appId is not checked and may be null; every other argument is required and fails fast
        // with the parameter's name.
        if (null == context) {
            throw new NullPointerException("context");
        }
        if (null == ccrRegistrationEndpoint) {
            throw new NullPointerException("ccrUrl");
        }
        if (null == clientUuid) {
            throw new NullPointerException("clientUuid");
        }
        if (null == clientPassword) {
            throw new NullPointerException("clientPassword");
        }
        if (null == cb) {
            throw new NullPointerException("errorCallback");
        }
        // A fresh set of activation codes and a fresh HTTP client are created per instance and
        // handed to the core.
        ActivationCodes activationCodes = new ActivationCodes();
        // The error callback is passed through so the core can report its failures to the caller.
        this.core = new CcrCore(context, ccrRegistrationEndpoint, clientUuid, clientPassword, HttpClientFactory.create(), appId, activationCodes, cb);
    }

    /**
     * Return SessionId
     *
     * @see CcrCore#getSessionId()
     */
    public synchronized String getSessionId() {
        return this.core.getSessionId();
    }

    /**
     * Return access token
     *
     * @see CcrCore#getAccessToken()
     */
    public synchronized String getAccessToken() {
        return this.core.getAccessToken();
    }

    /**
     * Return status
     *
     * @see CcrCore#getStatus
     */
    public synchronized int getStatus() {
        return this.core.getStatus();
    }

}
