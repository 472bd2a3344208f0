/*
 * Base for clients that take their account, scope set and required scopes from ClientSettings and
 * pass adapted connection callbacks to BaseGmsClient. The short constructor rejects null
 * callbacks, supplies the shared ServiceConnector and GoogleApiAvailability instances, and then
 * delegates to the full constructor.
 */
package app.scan;

import android.accounts.Account;
import android.content.Context;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.Preconditions;

import java.util.Set;

public abstract class BaseGmsClientImpl<T extends IInterface> extends BaseGmsClient<T> implements Api.Client, ClientEventManager.ClientState {
    private final Account account;
    private final ClientSettings clientSettings;
    private final Set<Scope> scopes;

    /**
     * Lets a subclass rewrite the scope set through expandScopes, but only to a subset of what was
     * requested. For example, given {A, B}, returning {A} passes, while returning {A, C} throws
     * IllegalStateException because C was not requested.
     */
    private final Set<Scope> validateScopes(Set<Scope> set) {
        Set<Scope> expandScopes = expandScopes(set);
        for (Scope scope : expandScopes) {
            if (!set.contains(scope)) {
                throw new IllegalStateException("Expanding scopes is not permitted, use implied scopes instead");
            }
        }
        return expandScopes;
    }

    /**
     * By default the requested set is returned unchanged, so validation always passes unless a
     * subclass overrides this.
     */
    protected Set<Scope> expandScopes(Set<Scope> set) {
        return set;
    }

    @Override
    public final Account getAccount() {
        return this.account;
    }

    @Override
    protected final Set<Scope> getScopeSet() {
        return this.scopes;
    }

    protected BaseGmsClientImpl(Context context, Looper looper, int i, ClientSettings clientSettings, ApiClient.ConnectionCallbacks connectionCallbacks, ApiClient.OnConnectionFailedListener onConnectionFailedListener) {
        this(context, looper, ServiceConnector.getInstance(context), GoogleApiAvailability.getInstance(), i, clientSettings, Preconditions.checkNotNull(connectionCallbacks), Preconditions.checkNotNull(onConnectionFailedListener));
    }

    private static BaseGmsClient.ConnectionCallbacks wrapConnectionCallbacks(ApiClient.ConnectionCallbacks connectionCallbacks) {
        // The full constructor accepts null callbacks, and these stay null instead of becoming an
        // adapter around null.
        return connectionCallbacks == null ? null : new ConnectionCallbacksAdapter(connectionCallbacks);
    }

    private static BaseGmsClient.OnConnectionFailedListener wrapConnectionFailedListener(ApiClient.OnConnectionFailedListener onConnectionFailedListener) {
        return onConnectionFailedListener == null ? null : new ConnectionFailedAdapter(onConnectionFailedListener);
    }

    protected BaseGmsClientImpl(Context context, Looper looper, ServiceConnector serviceConnector, GoogleApiAvailability googleApiAvailability, int i, ClientSettings clientSettings, ApiClient.ConnectionCallbacks connectionCallbacks, ApiClient.OnConnectionFailedListener onConnectionFailedListener) {
        // Required scopes go to the superclass before any field here is set; the account is stored
        // next, and the scope set is validated last.
        super(context, looper, serviceConnector, googleApiAvailability, i, wrapConnectionCallbacks(connectionCallbacks), wrapConnectionFailedListener(onConnectionFailedListener), clientSettings.getRequiredScopes());
        this.clientSettings = clientSettings;
        this.account = clientSettings.getAccount();
        this.scopes = validateScopes(clientSettings.getScopes());
    }

    @Override
    public int getMinApkVersion() {
        return super.getMinApkVersion();
    }
}
