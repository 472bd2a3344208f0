package app.scan;

import com.telteno.ufo.doorman.UltralightAuthNetworkException;
import com.telteno.ufo.doorman.UltralightAuthenticationException;

/**
 * The scan engine's session with its servers, as a scanner asks whether it may use one of them.
 */
public interface AuthClient {
    /**
     * Makes sure the session offers the function (such as "fso_rest") of the service (such as
     * "scan"), signing in first when there is no session; throws when it does not.
     */
    void authenticate(String service, String function)
            throws UltralightAuthenticationException, UltralightAuthNetworkException;
}
