/*
 * Exposes one remote call that returns an Account over Binder. The stub side answers incoming
 * transactions and the proxy side sends them. asInterface returns the local object directly when
 * the binder lives in this process, and otherwise wraps the binder in the proxy. Both sides use
 * transaction code 2 and the same interface descriptor, so they must be changed together.
 */
package app.scan;

import android.accounts.Account;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AccountAccessor extends IInterface {

    public static abstract class AccountAccessorStub extends ParcelableStub implements AccountAccessor {
        public static AccountAccessor asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.IAccountAccessor");
            return queryLocalInterface instanceof AccountAccessor ? (AccountAccessor) queryLocalInterface : new AccountAccessorProxy(iBinder);
        }

        public AccountAccessorStub() {
            super("com.google.android.gms.common.internal.IAccountAccessor");
        }

        @Override
        public final boolean dispatchTransaction(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            // Code 2 is the only transaction handled; any other code returns false, which reports
            // it as not handled here.
            if (i != 2) {
                return false;
            }
            Account account = getAccount();
            parcel2.writeNoException();
            ParcelHelper.write(parcel2, account);
            return true;
        }

        public static final class AccountAccessorProxy extends ParcelableProxy implements AccountAccessor {
            AccountAccessorProxy(IBinder iBinder) {
                super(iBinder, "com.google.android.gms.common.internal.IAccountAccessor");
            }

            @Override
            public final Account getAccount() throws RemoteException {
                // The reply parcel is recycled right after reading, so the Account must be fully
                // read before the recycle call.
                Parcel transact = transact(2, obtainParcel());
                Account account = ParcelHelper.read(transact, Account.CREATOR);
                transact.recycle();
                return account;
            }
        }
    }

    Account getAccount() throws RemoteException;
}
