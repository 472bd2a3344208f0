// Stand-in (not Google's class): Play services' client settings, under the name the first commit's GMS client code uses.
package app.scan;

import android.accounts.Account;

import com.google.android.gms.common.api.Scope;

import java.util.Set;

/** The account a client acts for, the scopes it must have and all the scopes it asks for. */
public final class ClientSettings {
    private final Account account;
    private final Set<Scope> requiredScopes;
    private final Set<Scope> scopes;

    /**
     * Holds only the account and scopes; Play services' ClientSettings also holds package names.
     */
    public ClientSettings(Account account, Set<Scope> requiredScopes, Set<Scope> scopes) {
        this.account = account;
        this.requiredScopes = requiredScopes;
        this.scopes = scopes;
    }

    public Account getAccount() {
        return account;
    }

    public Set<Scope> getRequiredScopes() {
        return requiredScopes;
    }

    public Set<Scope> getScopes() {
        return scopes;
    }
}
