/*
 * Asks the user to confirm logging out and removing the account. Proceed restarts the app at its
 * splash screen through UiHelper. Both buttons then dismiss the dialog, and neither sets any
 * result field.
 */
package com.telteno.ms.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.ui.UiHelper;

public class LogOutDialog extends BaseDialog implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dlg_logout, container);
        view.findViewById(R.id.btn_proceed).setOnClickListener(this);
        view.findViewById(R.id.btn_dismiss).setOnClickListener(this);

        TextView lblMessage = (TextView) view.findViewById(R.id.lbl_message);
        // String.format fills the message placeholder with the rms_name string, using the default
        // locale.
        lblMessage.setText(String.format(getString(R.string.Are_you_sure_you_want_to_logout_and_remove_account_X), getString(R.string.rms_name)));

        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_proceed) {
            // The restart is requested before dismiss(); the dismiss button skips it and only
            // closes the dialog.
            UiHelper.restartToSplash(getActivity());
        }
        dismiss();
    }
}
