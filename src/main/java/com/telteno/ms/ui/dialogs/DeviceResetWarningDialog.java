/*
 * Explains why a device reset is not allowed. When the user has signed in to parental control, it
 * shows a generic header and text and hides the list. Otherwise it builds a bulleted list of the
 * reasons that apply: the reset lock below Android 7.0, the anti-theft finder when it is enabled,
 * and accessibility when parental control is enabled. The only button dismisses without setting a
 * result, so the listener receives -2.
 */
package com.telteno.ms.ui.dialogs;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.os.ResultReceiver;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;

import app.scan.ProtectionFeature;

public class DeviceResetWarningDialog extends BaseDialog {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(1, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_device_reset_warning, container);

        final ApplicationSettings appSettings = ApplicationSettings.getInstance();
        if (appSettings.getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)) {
            final TextView text = view.findViewById(R.id.device_reset_warning_dialog_text_1);
            // String.format with no arguments still processes format sequences in the string; for
            // example, "%%" becomes "%".
            text.setText(String.format(getString(R.string.device_reset_not_allowed_text_header)));
            final TextView text2 = view.findViewById(R.id.device_reset_warning_dialog_text_2);
            text2.setText(String.format(getString(R.string.unable_to_reset_device_generic_text)));
            view.findViewById(R.id.device_reset_warning_dialog_text_list).setVisibility(View.GONE);
        } else {
            final TextView text2 = view.findViewById(R.id.device_reset_warning_dialog_text_2);
            // The product name fills the placeholder in the format string.
            text2.setText(String.format(getString(R.string.device_reset_not_allowed_text_fmt), getString(R.string.product_name)));

            // text list
            final TextView textList = view.findViewById(R.id.device_reset_warning_dialog_text_list);
            final Context context = requireContext();

            final SpannableStringBuilder list = new SpannableStringBuilder();
            // An SDK_INT below N means API 23 or earlier, so on Android 7.0 and later the
            // reset-lock reason is left out.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                ResultReceiver.ReceiverUtils.Companion.appendBulletLine(list, getString(R.string.device_reset_not_allowed_text_reset_lock));
            }
            if (ProtectionFeature.FINDER.isEnabled(context)) {
                ResultReceiver.ReceiverUtils.Companion.appendBulletLine(list, getString(R.string.device_reset_not_allowed_text_antitheft_fmt, getString(R.string.anti_theft_name)));
            }
            if (ProtectionFeature.PARENTAL_CONTROL.isEnabled(context)) {
                ResultReceiver.ReceiverUtils.Companion.appendBulletLine(list, getString(R.string.device_reset_not_allowed_text_accessibility));
            }
            // If no condition holds, the list stays empty and the view shows no text.
            textList.setText(list);
        }

        final DeviceResetWarningDialog dialog = this;
        final View ok = view.findViewById(R.id.button_close);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        return view;
    }
}
