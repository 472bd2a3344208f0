/*
 * Shows a running antivirus scan and connects its progress views to the shared scan state handler,
 * which is fetched from ProtectionManager when the fragment is constructed. onCreateView inflates
 * the layout and caches the count, progress and text views. onFeatureStart starts a scan if none
 * is running; otherwise it gives the cached views to the handler's view updater. onPause detaches
 * those views, resets the handler to IDLE when it is flagged active but no active scan is found,
 * and copies the resulting state. The on-screen button only posts a message to the handler.
 */
package com.telteno.ms.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.tracking.TrackingHelper;

import app.scan.ProtectionManager;

/**
 * Fragment for the anti-virus scanning states of the Main Display.
 */
public class AntiVirusBaseFragmentScanning extends BaseFeatureView implements View.OnClickListener, TrackingHelper.ITrackableView
{
	private TextView titleView;
	private String logTag = "AntiVirusBaseFragmentScanning";

	private ScanStateHandler scanStateHandler;

	private ProgressBar progressBar;
	private TextView infectedCountView;
	private TextView scannedCountView;
	private TextView detailText;
	private TextView counterText;
	private TextView summaryText;

	@Override
	protected final String getLogTag()
	{
	    return "AntiVirusBaseFragmentScanning";
	}

	/**
	 * Holds a copy of the handler's state, taken in onPause when a scan is active; it starts as
	 * IDLE.
	 */
	private ScanStateHandler.ScanningState scanState = ScanStateHandler.ScanningState.IDLE;

	public AntiVirusBaseFragmentScanning()
	{
		// The handler is fetched once here, and every callback below works on this same shared
		// instance.
		scanStateHandler = ProtectionManager.getInstance().getScanStateHandler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(2131427362, container, false);
		(view.findViewById(R.id.fragmentAntiVirusScanningBto)).setOnClickListener(this);

		titleView = (TextView) view.findViewById(R.id.fragmentAntiVirusTitle);
		titleView.setText("Antivirus");
		titleView.setTextColor(0xFF00BE5F);

		//feature image is not needed on scan screen
		view.findViewById(R.id.fragmentAntiVirusImage).setVisibility(View.GONE);

		infectedCountView = (TextView) view.findViewById(R.id.infectedFiles);
		progressBar = (ProgressBar) view.findViewById(R.id.scanningProgress);
		scannedCountView = (TextView) view.findViewById(R.id.status);
		detailText = (TextView) view.findViewById(R.id.scanDetail);
		counterText = (TextView) view.findViewById(R.id.counterText);
		summaryText = (TextView) view.findViewById(R.id.summary);

		return view;
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.fragmentAntiVirusScanningBto:
			{
				// The button does nothing locally; it posts an empty message with code 502 to the
				// handler's Handler, which decides how to react.
				scanStateHandler.handler.sendEmptyMessage(502);
				break;
			}
		}
	}

	@Override
	public void onFeatureStart()
	{
		super.onFeatureStart();
		FeatureViewTitleTextSizeSetter.fitFeatureTitle(titleView);
		// A new scan is started only when none is running, so returning to this screen during a
		// scan reattaches the cached views instead of starting a second scan.
		if (!scanStateHandler.isScanning())
			ProtectionManager.getInstance().getScanStateHandler().startScan();
		else
			scanStateHandler.viewUpdater.update(infectedCountView, progressBar, scannedCountView, detailText, counterText, summaryText);
	}

	@Override
    public void onPause()
    {
		// Passing null for all six views replaces the fragment's views in the updater before the
		// fragment leaves the screen.
		scanStateHandler.viewUpdater.update(null, null, null, null, null, null);

		if (isScanActive())
		{
			// A scan can be flagged active while findActiveScan returns null; the state is then
			// forced to IDLE, so scanState never records a scanning state for a scan that cannot
			// be found.
			if (ScanStateHandler.findActiveScan() == null)
			{
				scanStateHandler.scanningState = ScanStateHandler.ScanningState.IDLE;
			}

			scanState = scanStateHandler.scanningState;
		}
        super.onPause();
    }

	//////////////////////////////////////////
	// ITrackableView implementation
	@Override
	public final String getTrackingName()
	{
		return "antivirus.scan.ongoing";
	}
	//////////////////////////////////////////
}
