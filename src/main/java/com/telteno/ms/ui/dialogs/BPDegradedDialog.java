/*
 * Warns that protection is degraded and names the affected apps: the default dialer reported by
 * PackageUtility, and Chrome when it is installed. With neither app it dismisses itself while the
 * view is being built; otherwise it fills the message with one package name per line. The OK
 * button only dismisses, so the listener gets the default result -2.
 */
package com.telteno.ms.ui.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.telteno.common.PackageUtility;
import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;

import app.scan.DeviceIdProvider2;

public class BPDegradedDialog extends BaseDialog implements  View.OnClickListener {
    private TextView messageView;
    private Button okButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(1, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.dialog_bp_degraded, container);
        messageView = (TextView)v.findViewById(R.id.degraded_message);
        okButton = (Button)v.findViewById(R.id.degraded_button_positive);
        okButton.setOnClickListener(this);

        final Context context = MobileSecurityApplication.getAppContext();
        final String dialerPackageName = PackageUtility.getDialerPackageName(context);
        final String browserPackageName = DeviceIdProvider2.isPackageInstalled(context, "com.android.chrome") ? "com.android.chrome" : null;
        if (dialerPackageName == null && browserPackageName == null) {
            // The dialog is dismissed while its view is still being built, and the inflated view
            // is returned anyway.
            dismissSafely();
        } else {
            // Example: a dialer package d plus Chrome yields "d\ncom.android.chrome\n". An empty
            // dialer name passes the null check above but is left out here.
            final StringBuffer apps = new StringBuffer();
            if (!TextUtils.isEmpty(dialerPackageName)) {
                apps.append(dialerPackageName).append("\n");
            }
            if (!TextUtils.isEmpty(browserPackageName)) {
                apps.append(browserPackageName).append("\n");
            }

            final String message = getString(R.string.dialog_bp_degraded_message_fmt, apps.toString(), getString(R.string.bp_product_name));
            messageView.setText(message);
        }

        return v;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == okButton.getId()) {
            dismissSafely();
        }
    }
}
