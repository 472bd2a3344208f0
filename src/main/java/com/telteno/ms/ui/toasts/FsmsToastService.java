/*
 * Started service for the banking toast: startBankingToast sends an Intent with the TOAST_BANKING
 * action, and onStartCommand shows a FsmsToastBanking for that action and ignores a null intent or
 * any other action. START_NOT_STICKY means the system does not recreate the service after killing
 * it, and onBind returns null, so binding is not supported.
 */
package com.telteno.ms.ui.toasts;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.telteno.ms.engine.MobileSecurityApplication;

public final class FsmsToastService extends Service
{
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId)
    {
        Object[] args = {intent, flags, startId};
        final String action = (intent == null) ? null : intent.getAction();

        if(action != null)
        {
            if(action.equals("com.telteno.ms.ui.toasts.TOAST_BANKING"))
            {
                final Context context = MobileSecurityApplication.getContext();
                (new FsmsToastBanking(context)).show();
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent)
    {
        return null;
    }

    public static void startBankingToast(final Context context)
    {
        final Intent intent = new Intent(context, FsmsToastService.class);
        intent.setAction("com.telteno.ms.ui.toasts.TOAST_BANKING");
        context.startService(intent);
    }
}
