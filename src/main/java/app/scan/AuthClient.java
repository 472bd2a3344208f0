package app.scan;

import com.telteno.ufo.doorman.UltralightAuthNetworkException;
import com.telteno.ufo.doorman.UltralightAuthenticationException;

/**
 * Signs the scan engine in at its servers with an account.
 */
public interface AuthClient {
    void authenticate(String username, String password)
            throws UltralightAuthenticationException, UltralightAuthNetworkException;
}
