/*
 * Building a flow registers it as its AuthResult's pending sign-in, replacing any earlier flow,
 * which then ignores its own reply. run is the account manager callback for a token request: a
 * failed request leaves the flow attached with state 1 so another account can be tried, and a
 * success detaches it before loading the token into the page.
 */
package app.scan;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.os.Bundle;

import java.io.IOException;

/**
 * Signs a page in with one of the device's accounts. The picker offers the accounts, the user
 * picks one, and the account manager's token for it, a web sign-in URL, is loaded into the page.
 * state is 0 before the first request, 1 after a request failed and 2 while one is running.
 */
public class AuthFlow implements AccountManagerCallback<Bundle> {

    /**
     * Told when a token request fails, so that the accounts can be offered again.
     */
    public interface AuthListener {
        void showIdle();
    }

    final AuthResult result;
    int state;
    AuthListener listener;
    final AccountManager accountManager;
    final Account[] accounts;
    final String authTokenType;
    final Activity activity;

    /**
     * The flow attaches itself to result as its pending sign-in.
     */
    public AuthFlow(Activity activity, AuthResult result, Account[] accounts,
            String authTokenType) {
        this.activity = activity;
        this.result = result;
        this.accounts = accounts;
        this.authTokenType = authTokenType;
        this.accountManager = AccountManager.get(activity);
        // Any earlier flow of this result loses its place here, so its later reply is dropped in
        // run.
        result.authFlow = this;
    }

    /** The names of the accounts, in the same order. */
    public String[] getAccountNames() {
        String[] names = new String[accounts.length];
        for (int i = 0; i < accounts.length; i++) {
            // Same index as accounts, so a choice made from this list maps back to accounts[i].
            names[i] = accounts[i].name;
        }
        return names;
    }

    /**
     * Receives the token. A flow that its result no longer holds was cancelled, so it ignores the
     * reply. A token ends the flow and is loaded into the page; no token marks the flow failed.
     */
    @Override
    public void run(AccountManagerFuture<Bundle> future) {
        String token;
        try {
            token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
        } catch (OperationCanceledException | AuthenticatorException | IOException e) {
            token = null;
        }
        // Checked after the reply is read, so a flow replaced or cleared in the meantime does
        // nothing.
        if (result.authFlow != this) {
            return;
        }
        if (token == null) {
            state = 1;
            if (listener != null) {
                listener.showIdle();
            }
            return;
        }
        // Detached before loading, so a repeated reply to this flow is ignored.
        result.authFlow = null;
        if (result.webView != null) {
            result.webView.loadUrl(token);
        }
    }
}
