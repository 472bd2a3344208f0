// Stand-in (not Google's class): the client of Play services' common API, under the name the first commit's GMS client code uses.
package app.scan;

import android.content.Context;
import android.os.IInterface;
import android.os.Looper;

/** The client that CommonApi's builder makes. */
final class GmsClientImpl extends BaseGmsClientImpl<IInterface> {
    /** The id of the Play services service this client would connect to. */
    private static final int SERVICE_ID = 0;

    GmsClientImpl(Context context, Looper looper, ClientSettings clientSettings, ApiClient.ConnectionCallbacks connectionCallbacks, ApiClient.OnConnectionFailedListener onConnectionFailedListener) {
        super(context, looper, SERVICE_ID, clientSettings, connectionCallbacks, onConnectionFailedListener);
    }
}
