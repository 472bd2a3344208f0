/*
 * Fragment that inflates the statistics layout and reports fixed names for logging and tracking.
 */
package com.telteno.ms.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telteno.ms.R;

public class StatisticsFragment extends BaseFeatureView 
{
	@Override
	public View onCreateView(final LayoutInflater inflator, final ViewGroup parent, final Bundle state)
	{
		// Passing false leaves attaching the returned view to the fragment framework.
		final View view = inflator.inflate(R.layout.fragment_statistics, parent, false);
		UiHelper.checkTag(view);
		return view;
	}

	private final String screenTag = "StatisticsFragment";
	
	@Override
	protected final String getLogTag()
	{
		return screenTag;
	}
	
	@Override
	public final String getTrackingName()
	{
		return "statistics";
	}
}
