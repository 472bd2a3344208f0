/*
 * Shows an in-app push message as a dialog anchored to the bottom of the screen. It has a title, a
 * body, an optional action button and a cancel button, and on API level 25 and lower a toggle for
 * in-app push notifications. The message comes as a parcel in the arguments and is kept in
 * pushMessage, so the back-press dialog class can track it. Action and cancel clicks send tracking
 * events with the message type, button URL and campaign id. The action then opens either the main
 * screen's upgrade view or the button URL. Both toggle taps and settings callbacks refresh the
 * toggle through the handler. The settings listener is registered in onResume and removed in
 * onDestroyView, together with any pending handler messages.
 */
package com.telteno.ms.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.push.PushNotificationMessage;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsNotification;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.FsmsSettingItem;
import com.telteno.ms.ui.MainActivity;
import com.telteno.ms.ui.UiHelper;

import app.scan.MessageCallback;

public class PushNotificationDialog
        extends BaseDialog
        implements View.OnClickListener, Handler.Callback, MessageCallback
{
    /**
     * Created with the fragment, on the looper of the thread that constructs it; handleMessage
     * acts only on message 1.
     */
    private final Handler handler = new Handler(this);
    /**
     * Package-private so that TrackedBackDialog can read it when back is pressed.
     */
    PushNotificationMessage pushMessage;
    private FsmsSettingItem notificationToggle;

    @Override
    public final void onSettingChanged(Object paramObject)
    {
        // The cast assumes every value passed in is an ApplicationSettings.Key. Only
        // APP_NOTIFICATIONS posts a refresh, and the toggle is updated later in handleMessage
        // rather than inside this callback.
        if ((ApplicationSettings.Key)paramObject == ApplicationSettings.Key.APP_NOTIFICATIONS)
        {
            this.handler.sendEmptyMessage(1);
        }
    }

    // Returns null when in-app push notifications are disabled.
    public static PushNotificationDialog newInstance(PushNotificationMessage pushNotificationMessage)
    {
        // Both app notifications and in-app push notifications must be enabled for a dialog to be
        // created.
        FsmsNotification notificationEnabled = FsmsNotification.SHOW_IN_APP_PUSH_NOTIFICATION;
        if (!(FsmsNotification.SHOW_APP_NOTIFICATIONS.isEnabled() && notificationEnabled.isEnabled()))
        {
            return null;
        }
        else
        {
            PushNotificationDialog pushNotificationDialog = new PushNotificationDialog();
            Bundle bundle = new Bundle();
            bundle.putParcelable("pushNotificationMessage",
                    pushNotificationMessage);
            pushNotificationDialog.setArguments(bundle);
            return pushNotificationDialog;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle paramBundle) {
        // The returned dialog keeps a reference to this fragment, so a back press can track the
        // current message. getTheme() supplies the theme set in onCreate.
        TrackedBackDialog dialog = new TrackedBackDialog(this, getActivity(), getTheme());
        return dialog;
    }

    @Override
    public void onCreate(Bundle paramBundle)
    {
        super.onCreate(paramBundle);
        // The window size and bottom gravity are set later, in onActivityCreated.
        setStyle(STYLE_NO_FRAME, R.style.LocationDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
    {
        View view = layoutInflater.inflate(R.layout.dlg_push_notification, paramViewGroup);
        if (getArguments() != null)
        {
            // Without arguments pushMessage stays null, and then no text is set and no click
            // listener is attached.
            pushMessage = (PushNotificationMessage)getArguments().getParcelable("pushNotificationMessage");
        }
        if (pushMessage != null)
        {
            ((TextView)view.findViewById(R.id.txt_title)).setText(pushMessage.title);
            TextView txt_message = (TextView)view.findViewById(R.id.txt_message);
            txt_message.setText(pushMessage.body);
            notificationToggle = (FsmsSettingItem)view.findViewById(R.id.item_toggle);
            // The toggle appears only on API level 25 and lower. On newer levels it is hidden, and
            // the message gets extra bottom padding from a dimension resource instead.
            if (25 >= Build.VERSION.SDK_INT)
            {
                notificationToggle.setVisibility(View.VISIBLE);
                notificationToggle.setOnClickListener(this);
            }
            else
            {
                notificationToggle.setVisibility(View.GONE);
                txt_message.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.push_notification_message_bottom_padding));
            }
            Button btn_action = (Button)view.findViewById(R.id.btn_action);
            // An empty or null button title hides the action button, which leaves only cancel.
            if (!TextUtils.isEmpty(pushMessage.buttonTitle))
            {
                btn_action.setOnClickListener(this);
                btn_action.setText(pushMessage.buttonTitle);
            }
            else
            {
                btn_action.setVisibility(View.GONE);
            }
            ((Button)view.findViewById(R.id.btn_push_cancel)).setOnClickListener(this);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle aBundle)
    {
        super.onActivityCreated(aBundle);
        // getDialog() must be non-null here. On small screens the width is MATCH_PARENT; otherwise
        // it is a percentage of the display width. For example, with dialog_width_percents at 80
        // and a 1200-pixel display, the width is (int)(1200 * 0.8) = 960.
        Window dialogWindow = getDialog().getWindow();
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        if (!UiHelper.isSmallScreen(getActivity()))
        {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            width = (int)(metrics.widthPixels * (getResources().getInteger(R.integer.dialog_width_percents) / 100.0F));
        }
        dialogWindow.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        // Gravity.BOTTOM anchors the dialog to the bottom edge of the screen.
        params.gravity = Gravity.BOTTOM;
        dialogWindow.setAttributes(params);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The listener is added on each resume and removed in onDestroyView.
        ApplicationSettings.getInstance().addListener(this);
    }

    @Override
    public void onDestroyView()
    {
        // Pending messages are dropped first, so handleMessage cannot run against the toggle once
        // its view is gone.
        this.handler.removeCallbacksAndMessages(null);
        ApplicationSettings.getInstance().removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onClick(View v)
    {
        // Both tracked branches require pushMessage; when it is null, action and cancel clicks
        // only dismiss.
        if (v.getId() == R.id.btn_action && pushMessage != null)
        {
            TrackingHelper.getInstance().trackEvent(
                    43,
                    pushMessage.type,
                    pushMessage.buttonUrl,
                    pushMessage.campaignId);
            // NAGGING messages ignore buttonUrl and open MainActivity with the upgrade-view extra.
            // FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing MainActivity.
            // Other message types open the URL only when it is set.
            if (pushMessage.type == PushNotificationMessage.Type.NAGGING)
            {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.putExtra("intent_show_upgrade_view", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getActivity().startActivity(intent);
            }
            else if (pushMessage.buttonUrl != null)
            {
                UiHelper.openUrl(getActivity(), pushMessage.buttonUrl.toString());
            }
        }
        else if (v.getId() == R.id.btn_push_cancel && pushMessage != null)
        {
            TrackingHelper.getInstance().trackEvent(
                    55,
                    pushMessage.type,
                    pushMessage.buttonUrl,
                    pushMessage.campaignId);
        } else if (v.getId() == R.id.item_toggle) {
            // The setting takes the toggle's checked state, and the early return keeps the dialog
            // open after a toggle change.
            FsmsNotification.SHOW_IN_APP_PUSH_NOTIFICATION.setEnabled(notificationToggle.isChecked());
            this.handler.sendEmptyMessage(1);
            return;

        }
        dismiss();
    }

    @Override
    public boolean handleMessage(Message message)
    {
        // Returns true only for message 1, which tells the Handler the message was consumed.
        boolean flag = true;
        switch(message.what)
        {
            case 1:
                // Refresh the toggle from the current setting
                notificationToggle.setChecked(!FsmsNotification.SHOW_IN_APP_PUSH_NOTIFICATION.isEnabled());
                break;
            default:
                flag = false;
                break;
        }
        return flag;
    }

    static class TrackedBackDialog extends Dialog
    {
        /**
         * Used only to read the owner's pushMessage when back is pressed.
         */
        private PushNotificationDialog owner;

        TrackedBackDialog(PushNotificationDialog paramPushNotificationDialog, Context paramContext, int paramInt)
        {
            super(paramContext, paramInt);
            this.owner = paramPushNotificationDialog;
        }

        @Override
        public void onBackPressed()
        {
            // The default back handling runs first; the event is then tracked only when the owner
            // holds a message.
            super.onBackPressed();
            if (this.owner.pushMessage != null)
            {
                TrackingHelper tracker = TrackingHelper.getInstance();
                tracker.trackEvent(42, owner.pushMessage.type, owner.pushMessage.buttonUrl, owner.pushMessage.campaignId);
            }
        }

    }
}
