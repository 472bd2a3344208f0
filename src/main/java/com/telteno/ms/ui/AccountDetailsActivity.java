/*
 * Shows the account details screen with a device activation line and a log-out button. Every user
 * action is turned into a numbered message on one Handler, whose callback is this activity: 1
 * opens the log-out dialog, 2 the security-code dialog, 3 the forgotten-code screen, 4 an
 * incorrect-code toast. Under parental control, log-out first asks for the security code, and that
 * dialog's result is mapped back to messages 1, 3 or 4. onPause drops all pending messages, so
 * none of these run after the screen leaves the foreground.
 */
package com.telteno.ms.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.telteno.ms.R;
import com.telteno.ms.ui.dialogs.BaseDialog;
import com.telteno.ms.ui.dialogs.EnterSecurityCodeDialog;
import com.telteno.ms.ui.dialogs.LogOutDialog;

import app.scan.ProtectionFeature;

public class AccountDetailsActivity
        extends BaseFullScreenActivity
        implements BaseDialog.DialogResultListener, View.OnClickListener, Handler.Callback {

    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_details);

        // Created on the thread running onCreate, so messages are handled there and handleMessage
        // can show dialogs and start activities.
        handler = new Handler(this);

        ((TextView) findViewById(R.id.account_details_device_id)).setText(String.format(getString(R.string.device_activation_id), "My Multi-Device Security"));
        findViewById(R.id.account_details_log_out).setOnClickListener(this);
    }

    @Override
    public void onPause() {
        // Clears every queued message so no dialog or activity is started while the screen is
        // paused.
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    protected final String createDialog(String requestName) {
        return null;
    }

    @Override
    public final void onDialogResult(String tag, int resultCode, Bundle resultData) {
        // Only results from the dialog shown under this tag in message 2 are handled. A positive
        // result with a null bundle does nothing.
        if ("kjhrf9g54safdyf".equals(tag)) {
            if (resultCode == DialogInterface.BUTTON_POSITIVE) {
                if (resultData != null) {
                    // A correct code goes on to the normal log-out dialog, and a wrong one only
                    // shows a toast.
                    if (resultData.getBoolean("enter_security_code_dlg_is_code_correct")) {
                        handler.sendEmptyMessage(1);
                    } else {
                        handler.sendEmptyMessage(4);
                    }
                }
            } else if (resultCode == DialogInterface.BUTTON_NEUTRAL) {
                handler.sendEmptyMessage(3);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.account_details_log_out) {
            // Parental control routes log-out through the security code check (2). Otherwise the
            // log-out dialog opens directly (1).
            handler.sendEmptyMessage(ProtectionFeature.PARENTAL_CONTROL
                    .isActive(this) ? 2 : 1);
        }
    }

    @Override
    public boolean handleMessage(final Message msg) {
        // Returns true for the four known codes. Any other code returns false and is left to the
        // Handler's default handling.
        switch (msg.what) {
            case 1: {
                final LogOutDialog dialog = new LogOutDialog();
                dialog.setShowsDialog(true);
                dialog.show2(getSupportFragmentManager(), "fdsa6jhg457645");
                return true;
            }
            case 2: {
                final EnterSecurityCodeDialog dialog = new EnterSecurityCodeDialog();
                dialog.setShowsDialog(true);
                dialog.show2(getSupportFragmentManager(), "kjhrf9g54safdyf");
                return true;
            }
            case 3:
                startActivity(new Intent(this, ForgotSecurityCodeActivity.class));
                return true;
            case 4:
                Toast.makeText(this, R.string.incorrect_security_code, Toast.LENGTH_SHORT).show();
                return true;
            default:
                return false;
        }
    }

    @Override
    public final String getTrackingViewName() {
        return "account_details_activity";
    }
}
