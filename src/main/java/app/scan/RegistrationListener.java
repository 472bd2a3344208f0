/*
 * Callbacks for a readiness flag and for storing session credentials.
 */
package app.scan;

public interface RegistrationListener
{
        boolean isReady();
        void setActive(boolean isReady);
        void store(String sessionId, String accessToken, String httpAuthHeader);
}
