/*
 * Fetches a token by posting the token source's value as text to the inherited URL through
 * HttpPoster2. It stores a result code in the inherited resultCode and wraps the response body in
 * a DeviceIdProvider on success.
 */
package app.scan;

import java.net.URL;

/**
 * This class performs a POST request to get a token.
 */
public final class TokenRequest extends BaseRequest {

    private final TokenSource tokenSource;
    private final ServiceSettings settings;

    public TokenRequest(String baseUrlStr, String userAgent, TokenSource tokenSource, ServiceSettings settings) {
        super(baseUrlStr, userAgent, null);

        this.tokenSource = tokenSource;
        this.settings = settings;
    }

    /**
     * Runs POST request to get a token.
     *
     * @return token, or null on failure
     */
    public final DeviceIdProvider fetchToken() {
        DeviceIdProvider token = null;

        try {
            URL usedUrl = url;
            String ua = userAgent;
            HttpPoster2 http = new HttpPoster2(usedUrl, "", null, ua);
            String requestBody = String.valueOf(tokenSource.getToken());
            http.responseCode = -1;
            http.verbose = false;
            http.durationMs = 0L;
            http.timedOut = false;

            // The return value of post is ignored and the status is read from responseCode. That
            // field stays -1 when no response arrived, which then maps to 5.
            http.post(requestBody, 2);
            int responseCode = http.responseCode;
            // Codes 1, 4 and 5 equal HttpPoster2's OK, authentication-failed and timeout
            // constants.
            switch (responseCode) {
                case 200:
                    resultCode = 1;
                    break;
                case 403:
                    resultCode = 4;
                    break;
                default:
                    resultCode = 5;
                    break;
            }
            Object[] logArgs = new Object[]{responseCode, resultCode};

            if (resultCode == HttpPoster2.RESULT_OK) {
                // A 200 with no recorded body yields an empty string. Any non-200 status or thrown
                // exception returns null.
                token = new DeviceIdProvider(http.response == null ? "" : http.response.toString());
            }
            return token;
        } catch (Exception e) {
        }
        return token;
    }

}
