/*
 * Holds the sign-in screen's state across configuration changes: the launching Intent, the current
 * SafeLoginState, a retry counter, observable UI state and a JavaScript bridge whose results feed
 * appIconData. getUrlForState turns the state into an address through SafeLoginUrlUtility, and
 * handleRedirect reacts to a callback URL that carries client credentials. intent and loginState
 * are not set by the constructor, so the owner must assign both before calling getUrlForState.
 */
package com.telteno.ms.ui.safelogin;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.ui.safelogin.SafeLoginCommon.SafeLoginState;
import com.telteno.ms.ui.safelogin.SafeLoginCommon.UiState;

import java.util.UUID;

import app.scan.FeatureFlags;
import app.scan.AppViewModel;
import app.scan.ObservableData;
import app.scan.ProtectionManager;

public class SafeLoginViewModel extends AppViewModel
{
    private Context appContext;

    Intent intent;
    String sessionId;

    SafeLoginState loginState;

    int retryCount;

    ObservableData<UiState> uiState;

    RACJavaScriptInterface jsInterface;

    ObservableData<AppIconResponseData> appIconData;

    public SafeLoginViewModel(Application application)
    {
        super(application);
        this.appContext = application.getApplicationContext();

        this.uiState = new ObservableData<>();
        this.appIconData = new ObservableData<>();

        // Each result the bridge reports is pushed straight into appIconData.
        this.jsInterface = new RACJavaScriptInterface(this.appIconData::setValue);

        this.sessionId = UUID.randomUUID().toString();
    }

    @Override
    public final void onCleared() {
        RACJavaScriptInterface jsInterface = this.jsInterface;
        // Stops the bridge's executor and drops its callback, so the bridge no longer holds a
        // reference to appIconData.
        jsInterface.executor.shutdownNow();
        jsInterface.executor = null;
        jsInterface.callback = null;
    }

    final String getUrlForState() {
        String url = null;

        // STATE_SHOW_HOMEPAGE loads the homepage, the four account states load the activation URL,
        // and any other state returns null.
        switch (this.loginState) {
            case STATE_SHOW_HOMEPAGE:
                url = SafeLoginUrlUtility.getHomepageUrl();
                break;
            case STATE_LOGIN:
            case STATE_SWITCH_USER:
            case STATE_UPGRADE:
            case STATE_UPGRADE_TO_GET_CCR_CREDENTIALS:
                url = SafeLoginUrlUtility.buildActivationUrl(this.intent, this.loginState, this.appContext, this.sessionId);
                break;
            default:
                break;
        }

        return url;
    }

    /**
     * Acts only when the redirect carries both client credentials; the sync manager is then reset
     * if digital parenting is allowed and the stored flag shows no earlier sign-in to it.
     */
    static void handleRedirect(String redirectUrl) {
        if (SafeLoginUrlUtility.hasClientCredentials(redirectUrl)) {
            ApplicationSettings settings = ApplicationSettings.getInstance();

            FeatureFlags.refresh();
            boolean digiParentingAllowed = !"https://%1$s.safe.prd.gw.api.example/cosmos/client-api/v3/clients/me/products/safe".isEmpty();
            boolean alreadySignedInToDigiParenting =
                    settings.getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING);
            if (digiParentingAllowed && !alreadySignedInToDigiParenting) {
                ProtectionManager.getInstance().getSyncManager().reset();
            }
        }
    }

}
