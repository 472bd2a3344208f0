/*
 * Shows the running scan's progress on one progress bar that something outside ScanStateHandler
 * attaches. ScanStateHandler calls update after each state change or refresh, and update reads
 * isScanning and the package-level progress field of that same handler.
 */
package com.telteno.ms.ui;

import android.view.View;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;

/**
 * Shows the progress of the running on-demand scan in a progress bar outside the antivirus page,
 * the one of the antivirus cell in the home grid. The bar is held weakly, so a view that is gone
 * is never kept alive by the scan.
 */
public final class ScanProgressHandler {

    /** The bar to update; the home page sets it while it is resumed and clears it on pause. */
    public WeakReference<ProgressBar> progressBar = new WeakReference<>(null);

    private final ScanStateHandler scanStateHandler;

    ScanProgressHandler(ScanStateHandler scanStateHandler) {
        this.scanStateHandler = scanStateHandler;
    }

    /**
     * Brings the bar up to date: visible with the scan progress while a scan runs, hidden
     * otherwise. Must run on the main thread.
     */
    public void update() {
        final ProgressBar bar = progressBar.get();
        // No bar is attached, for example while the home page is paused or after the view was
        // collected, so there is nothing to draw.
        if (bar == null) {
            return;
        }
        if (scanStateHandler.isScanning()) {
            // The maximum matches the percent scale of progress, for example 18 of 100.
            bar.setMax(100);
            // Until the service reports how many files it will scan, the bar stays at the start.
            bar.setProgress(Math.max(0, scanStateHandler.progress));
            bar.setVisibility(View.VISIBLE);
        } else {
            // Zeroing the bar before hiding it keeps the next scan from briefly showing the old
            // value.
            bar.setProgress(0);
            bar.setVisibility(View.GONE);
        }
    }
}
