/*
 * Builds the dialog once in the constructor from the dialog_http_auth layout, filling in the host
 * and realm; show only displays it. OK reads both fields at the moment it is pressed and passes
 * them on with the host and realm, while the Cancel button and dismissal by back or touch outside
 * both report through OnCancel.
 */
package app.scan;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telteno.ms.R;

/**
 * Asks for the user name and password that a site's HTTP authentication wants, and hands them to
 * {@link OnSubmit}, or tells {@link OnCancel} that the user declined.
 */
public class AuthDialog {

    public interface OnSubmit {
        void onSubmit(String host, String realm, String username, String password);
    }

    public interface OnCancel {
        void onCancel();
    }

    private final AlertDialog dialog;

    public AuthDialog(Context context, final String host, final String realm, final OnSubmit submit, final OnCancel cancel) {
        // Inflated without a parent, since the dialog supplies the container when the view is set.
        View form = LayoutInflater.from(context).inflate(R.layout.dialog_http_auth, null);
        ((TextView) form.findViewById(R.id.text_login_site)).setText(host);
        ((TextView) form.findViewById(R.id.text_login_realm)).setText(realm);
        // Kept final so the button handler can read the fields' text when OK is pressed.
        final EditText username = form.findViewById(R.id.edit_login_username);
        final EditText password = form.findViewById(R.id.edit_login_password);
        dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.login_dialog_title)
                .setView(form)
                .setPositiveButton(R.string.login_dialog_ok, (d, which) ->
                        submit.onSubmit(host, realm, username.getText().toString(), password.getText().toString()))
                .setNegativeButton(android.R.string.cancel, (d, which) -> cancel.onCancel())
                .setOnCancelListener(d -> cancel.onCancel())
                .create();
    }

    public void show() {
        dialog.show();
    }
}
