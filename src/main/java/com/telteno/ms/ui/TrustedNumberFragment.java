/*
 * Fragment for editing the stored email address setting. A TextWatcher re-runs showValidationHint
 * on every edit. onResume fills the field from settings or, failing that, from the first device
 * account whose name is an email address. onPause writes the field back to settings only when
 * saveToDb is set, the text is empty or a valid email, and the setting may be changed.
 */
package com.telteno.ms.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;

import java.util.regex.Pattern;

public class TrustedNumberFragment extends Fragment implements View.OnClickListener 
{	
	EditText emailField;
	/**
	 * Restored in onCreate and saved in onSaveInstanceState, so it survives recreation. It gates
	 * saving in onPause.
	 */
	boolean saveToDb;
	private TextView hintView;
	private final String saveStateKey = "tnf.save_to_db";
	/**
	 * Read from the intent, defaulting to 502. The value 501 turns on the account-exists hint.
	 */
	private int editorType;
	private final Handler handler = new Handler();
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) 
	{
        final TrustedNumberFragment fragment = this;
		View view = inflater.inflate(R.layout.fragment_trusted_email, container, false);
		hintView = (TextView)view.findViewById(R.id.textview_hint_email);
		emailField = (EditText)view.findViewById(R.id.edittext_email);
		emailField.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(final CharSequence cs, final int start, final int before, final int count)
			{
			}
			
			@Override
			public void beforeTextChanged(final CharSequence cs, final int start, final int count, final int after)
			{
			}
			
			@Override
			public void afterTextChanged(final Editable edit)
			{
				// This also fires for the setText in onResume, so the hint always matches the
				// field.
				fragment.showValidationHint(edit.toString());
			}
		});
		emailField.setOnClickListener(this);
		// A managed setting cannot be focused or edited. A tap then shows a toast through onClick.
		if (!ApplicationSettings.getInstance().canSet(ApplicationSettings.Key.EMAIL_ADDRESS))
		{
			emailField.setFocusable(false);
		}
		return view;
	}
	
	@Override
	@SuppressLint("DefaultLocale")
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
		{
			saveToDb = savedInstanceState.getBoolean(saveStateKey);
		}
		editorType = getActivity().getIntent().getIntExtra("extra_editor_type", 502);
	}
	
	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean(saveStateKey, saveToDb);
	}
	
	@Override
	public void onClick(final View view)
	{
		if (view.getId() == R.id.edittext_email)
		{
			if (!ApplicationSettings.getInstance().canSet(ApplicationSettings.Key.EMAIL_ADDRESS))
			{
				Toast.makeText(getActivity(), R.string.managed_setting, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		final Activity activity = getActivity();
		if (activity != null)
		{
			final boolean emptyEmail = activity.getIntent().getBooleanExtra("extra_editor_prefill_email_address", false);
			String email = ApplicationSettings.getInstance().getString(ApplicationSettings.Key.EMAIL_ADDRESS);
			// Example: a stored "" with the extra false keeps the field empty, while a stored ""
			// with the extra true searches the accounts. A null setting always searches.
			if (email == null || (emptyEmail && email.isEmpty()))
			{
				// Default to the first email address found in the phone accounts.
				final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
				final AccountManager accountManager = AccountManager.get(getActivity());
				final Account[] accounts = accountManager.getAccounts();
				// Reset so that the field is left untouched when no account name matches.
				email = null;
				for (final Account account : accounts)
				{
					if (emailPattern.matcher(account.name).matches())
					{
						email = account.name;
						break;
					}
				}
			}
			if (email != null)
			{
				showValidationHint(email);
				emailField.setText(email);
			}
		}
	}
	
	@Override
	public void onPause()
	{
		handler.removeCallbacksAndMessages(null);
		if (saveToDb)
		{
			final String email = emailField.getText().toString();
			final ApplicationSettings preferences = ApplicationSettings.getInstance();
			// An empty value is saved, which clears the setting. An invalid address is not saved
			// and no message is shown.
			final boolean emailOk = email.equals("") || Patterns.EMAIL_ADDRESS.matcher(email).matches();
			if (emailOk && preferences.canSet(ApplicationSettings.Key.EMAIL_ADDRESS))
			{
				preferences.setString(ApplicationSettings.Key.EMAIL_ADDRESS, email);
			}
		}
		super.onPause();
	}
	
	private void showValidationHint(final String email)
	{
		// Checks run in order: invalid, then empty, then existing account. The first match wins.
		int hint = 0;				// 0 means all fine. Otherwise messages will be set.		
		final boolean emailOk = email.equals("") || Patterns.EMAIL_ADDRESS.matcher(email).matches();
		if (!emailOk)
		{
			hint = R.string.validate_email_not_valid_short;
		}
		else if (email.equals(""))
		{
			hint = R.string.validate_email_empty;
		}
		else if (editorType == 501 && accountExists(getActivity(), email))
		{
			hint = R.string.email_accounts_message_accounts_exists;
		}
		
		// Update UI.
		if (hint != 0)
		{
			hintView.setText(getString(hint));
		}
		// The hint is hidden when no check matched.
		hintView.setVisibility(hint != 0 ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Determine whether an email account already exists on this device.
	 * 
	 * @param context An application context.
	 * @param email A potential e-mail address that needs to be checked.
	 * @return <code>true</code> if already available otherwise <code>false</code>.
	 */
	static boolean accountExists(final Context context, final String email)
	{
		// Only account names that look like an email are compared, ignoring case. With no accounts
		// the result is false.
		boolean exists = false;
		final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		final AccountManager accountManager = AccountManager.get(context);
		final Account[] accounts = accountManager.getAccounts();
		for (final Account account : accounts)
		{
			if (emailPattern.matcher(account.name).matches())
			{
				if (account.name.equalsIgnoreCase(email))
				{
					exists = true;
					break;
				}
			}
		}
		return exists;
	}	
}
