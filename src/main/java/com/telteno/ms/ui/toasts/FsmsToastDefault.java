/*
 * Toast showing a single line of text: the message given at construction goes into the
 * toast_message view of the default layout, and a null message leaves the layout's own text.
 * createView is final, so subclasses such as the banking toast only choose the type and the
 * message.
 */
package com.telteno.ms.ui.toasts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telteno.ms.R;

import app.scan.FeatureFlags;

abstract class FsmsToastDefault extends FsmsToast
{
    private final String message;

    FsmsToastDefault(FsmsToastType type, String message)
    {
        super(type);
        this.message = message;
    }

    @Override
    protected final View createView(Context context, ViewGroup container)
    {
        View view = LayoutInflater.from(context).inflate(R.layout.notification_toast_default, container, false);
        if(this.message != null)
        {
            final TextView toast_message_view = (TextView) view.findViewById(R.id.toast_message);
            toast_message_view.setText(this.message);
        }

        FeatureFlags.refresh();

        return view;
    }
}
