/*
 * Fetches the Account from an AccountAccessor while running under this process's own Binder
 * identity, and returns null for a null accessor or a failed remote call.
 */
package app.scan;

import android.accounts.Account;
import android.os.Binder;
import android.os.RemoteException;

public final class AccountAccessorHelper extends AccountAccessor.AccountAccessorStub {
    public static Account getAccountFromAccessor(AccountAccessor accountAccessor) {
        long identity;
        if (accountAccessor != null) {
            // The caller's identity is cleared for the call and restored in finally, so it comes
            // back even when getAccount throws.
            identity = Binder.clearCallingIdentity();
            try {
                Account account = accountAccessor.getAccount();
                return account;
            } catch (RemoteException e) {
                return null;
            } finally {
                Binder.restoreCallingIdentity(identity);
            }
        }
        return null;
    }

    @Override
    public final boolean equals(Object obj) {
        throw new NoSuchMethodError();
    }

    @Override
    public final Account getAccount() {
        throw new NoSuchMethodError();
    }
}
