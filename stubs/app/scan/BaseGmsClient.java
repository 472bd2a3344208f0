// Stand-in (not Google's class): the base of a Play services client, under the name the first commit's GMS client code uses.
package app.scan;

import android.accounts.Account;
import android.content.Context;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.api.Scope;

import java.util.Collections;
import java.util.Set;

/** A client of a Play services service; it needs Play services of at least this library's version. */
public abstract class BaseGmsClient<T extends IInterface> {
    /**
     * Nothing in the first commit connects a client, so this stand-in keeps no connection state:
     * it only answers what its callers ask.
     */
    protected BaseGmsClient(Context context, Looper looper, ServiceConnector serviceConnector, GoogleApiAvailability availability, int serviceId, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener onConnectionFailedListener, Set<Scope> requiredScopes) {
    }

    public boolean requiresGooglePlayServices() {
        return true;
    }

    public int getMinApkVersion() {
        return GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE;
    }

    public Account getAccount() {
        return null;
    }

    protected Set<Scope> getScopeSet() {
        return Collections.emptySet();
    }

    /** Told when the client connects or its connection is suspended. */
    public interface ConnectionCallbacks {
    }

    /** Told when the client fails to connect. */
    public interface OnConnectionFailedListener {
    }
}
