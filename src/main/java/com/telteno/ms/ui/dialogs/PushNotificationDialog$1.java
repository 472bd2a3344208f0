package com.telteno.ms.ui.dialogs;

import android.app.Dialog;
import android.content.Context;

import com.telteno.ms.tracking.TrackingHelper;

/**
 * Dialog for PushNotificationDialog that adds a tracking event on back press.
 */
class PushNotificationDialog$1 extends Dialog
{
    private PushNotificationDialog owner;

    PushNotificationDialog$1(PushNotificationDialog paramPushNotificationDialog, Context paramContext, int paramInt)
    {
        super(paramContext, paramInt);
        this.owner = paramPushNotificationDialog;
    }

    @Override
    public void onBackPressed()
    {
        // The event is sent after the default back handling, which cancels the dialog.
        super.onBackPressed();
        // No message, no event: the arguments may have held none.
        if (this.owner.pushMessage != null)
        {
            TrackingHelper tracker = TrackingHelper.getInstance();
            tracker.trackEvent(42, owner.pushMessage.type, owner.pushMessage.buttonUrl, owner.pushMessage.campaignId);
        }
    }

}
