/*
 * Decides when to register the stored push notification ID with the UPS service, and hands each
 * attempt to UpsService as queued background work. The single shared instance subscribes to
 * ApplicationSettings at construction and tries once right away. Later attempts follow changes to
 * the credential, push-ID or provisioning settings, and network-state callbacks. UpsService
 * subscribes this same instance to ReceiverRegistry after a failed attempt, and onStateChanged
 * unsubscribes it before retrying.
 */
package com.telteno.ms.ups;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.scan.MessageCallback;
import common.ReceiverRegistry;

import com.telteno.ms.ccr.CcrManager;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;

public class UpsManager implements MessageCallback, ReceiverRegistry.NetworkListener {
    private static UpsManager instance;

    private Context context;

    /**
     * Synchronized so that concurrent first calls build one instance, because the constructor
     * subscribes to settings and enqueues work.
     */
    public static synchronized UpsManager getInstance() {
        if (instance == null) {
            instance = new UpsManager();
        }
        return instance;
    }

    private UpsManager() {
        this.context = MobileSecurityApplication.getInstance();

        //noinspection ConstantConditions,ConstantConditions
        if (!"https://%1$s.service.example/ups/v1/tenants/%1$s/".isEmpty()) {
            ApplicationSettings.getInstance().addListener(this);
            registerPnsId();
        }
    }

    private void registerPnsId() {
        ApplicationSettings settings = ApplicationSettings.getInstance();

        // Register only when credentialed, a PNS ID exists and no tenant provisioning is needed
        if (new CcrManager().hasCredentials && !TextUtils.isEmpty(settings.getString(ApplicationSettings.Key.PUSH_CLIENT_ID))
            && !settings.getBoolean(ApplicationSettings.Key.IS_TENANT_ID_PROVISIONING_NEEDED)) {
            Intent intent = new Intent(context, UpsService.class);
            intent.setAction("ups_register_pns_id");
            // The intent action must match the string UpsService.onHandleWork checks, or the
            // queued work does nothing.
            UpsService.enqueueRegistration(context, intent);
        }
    }

    @Override
    public final void onSettingChanged(Object settingsGroup) {
        // The callback argument must be an ApplicationSettings.Key; any other object makes this
        // cast throw ClassCastException.
        ApplicationSettings.Key key = (ApplicationSettings.Key) settingsGroup;
        if (key == ApplicationSettings.Key.CCR_CLIENT_UUID
            || key == ApplicationSettings.Key.CCR_CLIENT_PASSWORD
            || key == ApplicationSettings.Key.PUSH_CLIENT_ID
            || key == ApplicationSettings.Key.IS_TENANT_ID_PROVISIONING_NEEDED) {
            registerPnsId();
        }
    }

    @Override
    public final void onStateChanged(int networkType) {
        // Only network type 1 triggers a retry; any other type leaves this instance subscribed for
        // a later change.
        if (1 == networkType) {
            // Network is available again: stop listening and retry the registration.
            ReceiverRegistry.getInstance().unregister(this);
            registerPnsId();
        }
    }
}
