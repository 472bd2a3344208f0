/*
 * Shows the finished-scan result: it reuses the result layout from the base class, sets the result
 * icon, hides the details, and reports the action button tap through notifyOkClicked.
 */
package com.telteno.ms.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telteno.ms.R;

public class AntiVirusFragmentFinished extends AntiVirusBaseFragmentScanResults implements View.OnClickListener
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The base class builds the view first; iconView and setDetailsVisible are used only after
		// that call returns.
		View view = super.onCreateView(inflater, container, savedInstanceState);

		iconView.setImageResource(2131165554);
		setDetailsVisible(false);

		return view;
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.feature_action_button:
			{
				// notifyOkClicked is posted through runOnUiThread, so it runs on the UI thread;
				// getActivity() must still return the host when the tap arrives.
				getActivity().runOnUiThread(new Runnable()
				{
					public void run()
					{
						notifyOkClicked();
					}
				});
				break;
			}
		}
	}

	//////////////////////////////////////////
	// ITrackableView implementation
	@Override
	public final String getTrackingName()
	{
		return "antivirus.scan.finished";
	}
	//////////////////////////////////////////
}
