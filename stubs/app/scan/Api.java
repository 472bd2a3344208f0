// Stand-in (not Google's class): Play services' API descriptor, under the name the first commit's GMS client code uses.
package app.scan;

import android.content.Context;
import android.os.Looper;

/** Names an API and holds the builder of its client and the key the client is found by. */
public final class Api<O> {
    private final String name;
    private final ClientBuilder<?, O> clientBuilder;
    private final ClientKey<?> clientKey;

    public <C extends Client> Api(String name, ClientBuilder<C, O> clientBuilder, ClientKey<C> clientKey) {
        this.name = name;
        this.clientBuilder = clientBuilder;
        this.clientKey = clientKey;
    }

    /** A connection to a Play services API. */
    public interface Client {
        /**
         * Declares only two methods; Play services' Api.Client also declares connect, disconnect,
         * isConnected and more.
         */
        boolean requiresGooglePlayServices();

        int getMinApkVersion();
    }

    /** Identifies the client of an API. */
    public static final class ClientKey<C extends Client> {
    }

    /** Builds the client of an API for the given settings, options and listeners. */
    public abstract static class ClientBuilder<C extends Client, O> {
        public abstract Client buildClient(Context context, Looper looper, ClientSettings clientSettings, O options, ApiClient.ConnectionCallbacks connectionCallbacks, ApiClient.OnConnectionFailedListener onConnectionFailedListener);
    }
}
