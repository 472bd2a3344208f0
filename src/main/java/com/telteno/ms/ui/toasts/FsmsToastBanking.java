/*
 * Banking-scan toast: a FsmsToastDefault of type TOAST_BANKING whose text is the banking scanning
 * label string.
 */
package com.telteno.ms.ui.toasts;

import android.content.Context;

import com.telteno.ms.R;

public class FsmsToastBanking extends FsmsToastDefault
{
    public FsmsToastBanking(Context context)
    {
        super(FsmsToastType.TOAST_BANKING, context.getString(R.string.fsmsd_banking_scanning_label));
    }
}
