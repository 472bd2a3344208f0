/*
 * Builds GmsClientImpl instances, ignoring the untyped options argument and passing context,
 * looper, settings and both callbacks to its constructor.
 */
package app.scan;

import android.content.Context;
import android.os.Looper;

final class ClientBuilderImpl extends Api.ClientBuilder<GmsClientImpl, Object> {
    ClientBuilderImpl() {
    }

    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings clientSettings, Object obj, ApiClient.ConnectionCallbacks connectionCallbacks, ApiClient.OnConnectionFailedListener onConnectionFailedListener) {
        return new GmsClientImpl(context, looper, clientSettings, connectionCallbacks, onConnectionFailedListener);
    }
}
