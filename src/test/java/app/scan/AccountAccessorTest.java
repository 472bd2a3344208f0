/*
 * Checks that AccountAccessorHelper reads the account through a binder proxy. It also checks that
 * a stub whose call throws gives null instead of passing the exception on.
 */
package app.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.accounts.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountAccessorTest {

    @Test
    public void theAccountCrossesTheBinderAndAFailedCallGivesNone() throws Exception {
        AccountAccessor.AccountAccessorStub local = new AccountAccessor.AccountAccessorStub() {
            @Override
            public Account getAccount() {
                return new Account("parent@example.com", "com.example");
            }
        };
        // as another process sees it
        AccountAccessor remote = new AccountAccessor.AccountAccessorStub.AccountAccessorProxy(local.asBinder());
        assertEquals(new Account("parent@example.com", "com.example"), AccountAccessorHelper.getAccountFromAccessor(remote));

        AccountAccessor failing = new AccountAccessor.AccountAccessorStub() {
            @Override
            public Account getAccount() throws android.os.RemoteException {
                throw new android.os.RemoteException("gone");
            }
        };
        // Here the RemoteException comes from the local stub directly, with no proxy in between.
        assertNull(AccountAccessorHelper.getAccountFromAccessor(failing));
    }
}
