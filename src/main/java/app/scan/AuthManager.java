/*
 * Provides one shared authorizer that marks request options as authorized or not, and listens for
 * changes to five settings. authorize fills in each option's version, token and endpoint, and
 * returns an AuthResult whose status the callers' retry loops switch on. When a setting changes,
 * the listener rebuilds the scheme-and-host base URL and checks that the credentials the selected
 * mode needs are present. It returns early when any of them is missing.
 */
package app.scan;

import android.os.Environment;
import android.text.TextUtils;

import app.scan.DoormanClient2.RequestOptions;

import java.net.MalformedURLException;
import java.net.URL;

public final class AuthManager implements Settings2.SettingsListener {

    /**
     * Only getInstance assigns this, on its first call.
     */
    private static AuthManager instance = null;

    public AuthSession config;

    public static final class AuthResult {

        public enum Status2 {
            OK,
            ERROR,
            ERROR_TIMEOUT,
            CANCELLED,
            EXPIRED,
            AUTHENTICATION_TIMEOUT,
            ERROR_NO_NETWORK,
            INITIALIZATION_FAILED
        };

        public Status2 status;

        public int code;

        public long elapsed;

        private int retryCount;

        private String detail;

        /**
         * A fresh public result starts as ERROR, so a caller that never reaches authorize still
         * sees a failure status.
         */
        public AuthResult () {
            this(Status2.ERROR);
        }

        /**
         * code and elapsed stay -1 unless a caller overwrites them, and authorize copies this -1
         * into the option's version.
         */
        private AuthResult (Status2 s) {
            status = s;
            code = -1;
            elapsed = -1;
            retryCount = 0;
            detail = null;
        }
    }

    /**
     * Only the first call's config and store are used; later calls return the same instance and
     * ignore their arguments.
     */
    public static AuthManager getInstance (AuthSession config, AuthStore ee) {
        if (instance == null)
            instance = new AuthManager(config, ee);
        return instance;
    }

    /**
     * Example: an option with an empty serviceName gets version -2 and an ERROR result. Any other
     * gets version -1 (the fresh result's code), a null token and endpoint, and an OK result.
     */
    public final synchronized AuthResult authorize (RequestOptions options) {
        AuthResult result;
        if (TextUtils.isEmpty(options.serviceName)) {
            options.version = -2;
            result = new AuthResult();
        } else {
            result = new AuthResult();
            result.status = AuthResult.Status2.OK;
            options.version = result.code;
            options.token = null;
            options.endpoint = null;
        }
        return result;
    }

    protected AuthManager () {
    }

    private AuthManager (AuthSession config, AuthStore ee) {
        this.config = config;
        this.settings = ee;
        final Settings2 settings = Settings2.getInstance();
        settings.addListener("ULSETT_z37", this);
        settings.addListener("ULSETT_z13", this);
        settings.addListener("ULSETT_z14", this);
        settings.addListener("ULSETT_z36", this);
        settings.addListener("ULSETT_z27", this);
        String root = Environment.getExternalStorageDirectory().getPath();
        AuthResult authResult = new AuthResult();
    }

    /**
     * Keeps only protocol and host, so any port, path or query in the configured URL is dropped.
     * An empty setting falls back to the built-in address, and an unparseable one yields null.
     */
    private static String buildBaseUrl (Settings2 settings) {
        String baseUrl = settings.getString("ULSETT_z37");
        if (TextUtils.isEmpty(baseUrl))
            baseUrl = "https://api.tokens.example/v1/tokens";
        String result = null;
        try {
            URL url = new URL(baseUrl);
            result = String.format("%s://%s", url.getProtocol(), url.getHost());
        } catch (MalformedURLException e) {}
        return result;
    }

    @Override
    public final void onSettingChanged (String key, Object value) {
        final Settings2 settings = Settings2.getInstance();
        final String baseUrl = buildBaseUrl(settings);
        if (TextUtils.isEmpty(baseUrl))
            return;
        // Mode value 2 needs only the ULSETT_z36 secret; any other value needs both ULSETT_z13 and
        // ULSETT_z14.
        final boolean server = settings.getLong("ULSETT_z27") == 2;
        if (server) {
            final String secret = settings.getString("ULSETT_z36");
            if (TextUtils.isEmpty(secret))
                return;
        } else {
            final String id = settings.getString("ULSETT_z13");
            final String secret = settings.getString("ULSETT_z14");
            if ((TextUtils.isEmpty(id) || TextUtils.isEmpty(secret)))
                return;
        }
    }

    /**
     * The store passed to the constructor; the local named settings in the constructor and
     * listener is the Settings2 singleton, not this field.
     */
    private AuthStore settings;
    private boolean initialized = false;
}
