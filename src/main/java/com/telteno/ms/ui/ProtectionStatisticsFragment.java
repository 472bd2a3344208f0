/*
 * Shows the last 30 days of antivirus and browsing-protection statistics as two bar charts, each
 * with summary counts. onViewCreated keeps view references only for enabled features and hides the
 * layouts of the others. It then styles each chart, labels the date range and asks the local stats
 * manager for data, passing itself as the callback. onStatisticsReady posts its work to the UI
 * thread, where it sums the per-day results into the count texts and builds one colored bar per
 * day through setChartData. A chart field stays null when its feature is disabled, and every later
 * step checks that null before touching the chart or its texts.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telteno.ms.R;
import com.telteno.ms.tracking.local.AvDayResult;
import com.telteno.ms.tracking.local.BpDayResult;
import com.telteno.ms.tracking.local.LocalStatsManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import app.scan.ChartBarData;
import app.scan.ChartBarDataSet;
import app.scan.ChartBarEntry;
import app.scan.ChartColors;
import app.scan.ChartHorizontalAxis;
import app.scan.ChartVerticalAxis;
import app.scan.ProtectionFeature;
import app.scan.FloatFormatter;
import app.scan.ProtectionManager;
import app.scan.StatsBarChart;

/**
 * Fragment that shows protection statistics as bar charts.
 */
public class ProtectionStatisticsFragment extends Fragment implements LocalStatsManager.ICallBack {

    // Bar charts.
    private StatsBarChart antivirusChart;
    /**
     * Stays null unless browsing protection is enabled, because onViewCreated assigns it only in
     * that branch.
     */
    private StatsBarChart browsingChart;

    // Text widgets.
    private TextView antivirusCountText;
    private TextView antivirusSubCountText;
    private TextView antivirusLabelText;
    private TextView browsingCountText;
    private TextView browsingLabelText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.protection_statistics_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Tint for the small icon images.
        getResources();
        // A multiply of 0 and an add of 0xFF5F6062 replace every pixel's RGB with that one grey,
        // so the icon keeps its shape but loses its own colors.
        final LightingColorFilter iconFilter = new LightingColorFilter(0, 0xFF5F6062);

        // Store view references if the feature is available.
        if (ProtectionFeature.ANTI_VIRUS.isEnabled(getActivity())) {
            // These references are set only when the feature is enabled, so a null antivirusChart
            // later means the antivirus section is off.
            antivirusChart = (StatsBarChart) view.findViewById(R.id.antivirus_chart);
            antivirusCountText = (TextView) view.findViewById(R.id.antivirus_count_text);
            antivirusSubCountText = (TextView) view.findViewById(R.id.antivirus_subcount_text);
            antivirusLabelText = (TextView) view.findViewById(R.id.antivirus_label_text);
            styleChart(antivirusChart);

            // Tint the feature icon.
            final ImageView imageView = (ImageView) view.findViewById(R.id.antivirus_icon_text);

            imageView.setColorFilter(iconFilter);

        } else {
            // Hides the whole section, so a disabled feature leaves no empty chart on screen.
            view.findViewById(R.id.antivirus_layout).setVisibility(View.GONE);
        }
        if (ProtectionFeature.BROWSING_PROTECTION.isEnabled(getActivity())) {
            browsingChart = (StatsBarChart) view.findViewById(R.id.browsing_chart);
            browsingCountText = (TextView) view.findViewById(R.id.browsing_count_text);
            browsingLabelText = (TextView) view.findViewById(R.id.browsing_label_text);
            styleChart(browsingChart);

            // Tint the feature icon.
            final ImageView imageView = (ImageView)view.findViewById(R.id.safe_browser_icon_text);

            imageView.setColorFilter(iconFilter);

        } else {
            view.findViewById(R.id.browsing_layout).setVisibility(View.GONE);
        }

        // Check if any statistics view is available.
        if (antivirusChart != null || browsingChart != null) {
            // Set date range for the charts.
            Calendar calendar = Calendar.getInstance();
            // The pattern is formatted in the device's default locale, so month names follow the
            // user's language.
            DateFormat formatter = new SimpleDateFormat("MMM d");
            String toString = formatter.format(calendar.getTime());
            // Going back 29 days covers 30 days including today; for example, Mar 30 gives a range
            // starting Mar 1.
            calendar.add(Calendar.DAY_OF_MONTH, -29);
            String fromString = formatter.format(calendar.getTime());

            // Shown "Feb 3 - Mar 1".
            String fromToString = String.format("%s - %s", fromString, toString);

            // Populate ui components.
            TextView timeRangeText = (TextView) view.findViewById(R.id.timerange_text);
            // The range text and axis labels are set only when at least one chart exists, which is
            // the same condition that triggers the data request below.
            timeRangeText.setText(fromToString);

            // Set x-axis labels for each chart individually.
            ((TextView) view.findViewById(R.id.antivirus_left_axis_label)).setText(fromString);
            ((TextView) view.findViewById(R.id.antivirus_right_axis_label)).setText(toString);
            ((TextView) view.findViewById(R.id.browsing_left_axis_label)).setText(fromString);
            ((TextView) view.findViewById(R.id.browsing_right_axis_label)).setText(toString);

            // Ask for the statistics.
            ProtectionManager.getInstance();
            // The manager reports back through onStatisticsReady on this fragment, which is the
            // only place the charts receive data.
            ProtectionManager.getLocalStats().requestStatistics(this);
        }
    }

    /**
     * Applies the common style to a chart.
     */
    private void styleChart(StatsBarChart chart) {

        // General settings.
        chart.setDrawGridBackground(false);
        // Zoom and touch are turned off so the charts stay fixed, read-only summaries.
        chart.setDoubleTapToZoomEnabled(false);
        chart.setPinchZoom(false);
        chart.setDrawBarShadow(false);
        chart.setTouchEnabled(false);
        chart.setDescription(null); // Hide label.
        chart.getLegend().enabled = false; // No legend for sets.
        getResources();
        // The same grey as the icon tint in onViewCreated, so chart text and icons match.
        int mainColor = 0xFF5F6062;

        // Always start from 0.
        ChartVerticalAxis yAxisLeft = chart.getLeftAxis();
        // A fixed minimum of 0 keeps bar heights comparable, so the axis never starts at the
        // smallest day's value.
        yAxisLeft.axisMinimum = 0.0f;
        yAxisLeft.textColor = mainColor;

        // Right side has only labels.
        ChartVerticalAxis yAxisRight = chart.getRightAxis();
        yAxisRight.gridColor = mainColor;
        yAxisRight.textColor = mainColor;
        yAxisRight.drawGridLines = false;
        yAxisRight.drawLabels = true;
        // Right-axis labels are rounded to whole counts; for example, 2.4 shows as "2" and 2.5 as
        // "3", because Math.round rounds halves up.
        yAxisRight.valueFormatter = new FloatFormatter() {
            @Override
            public final String format(float value) {
                return Integer.toString(java.lang.Math.round(value));
            }
        };

        // X-axis shows only the axis line at the bottom.
        ChartHorizontalAxis xAxis = chart.getXAxis();
        xAxis.drawGridLines = false;
        xAxis.drawAxisLine = true;
        xAxis.position = ChartHorizontalAxis.Position.BOTTOM;

        // Set empty text. It will be replaced when data arrives.
        chart.setNoDataText(getString(R.string.no_data_available_chart));
    }

    /**
     * Sets data to the chart.
     *
     * @param values Values.
     * @param colors Colors.
     * @param chart Target chart.
     */
    private static void setChartData(
            List<ChartBarEntry> values, int colors[], StatsBarChart chart) {

        // Values do not need labels, colors are real.
        ChartBarDataSet dataSet = new ChartBarDataSet(values, "");
        // Colors are matched to entries by index, so colors[i] paints the bar built from day i.
        dataSet.colors = ChartColors.createColors(colors);
        dataSet.drawValues = false; // No value labels.

        // X-axis labels are empty.
        String labels[] = new String[values.size()];
        // One empty label per entry keeps the x axis free of day names; the left and right axis
        // text views set in onViewCreated show the date range instead.
        for (int i = 0; i < labels.length; ++i) {
            labels[i] = "";
        }

        // Set content.
        chart.setData(new ChartBarData(labels, dataSet));
        // Assigning data alone does not redraw, so the chart is refreshed once the new data is in
        // place.
        chart.refreshChart();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onStatisticsReady(
            final AvDayResult[] avStatistics, final BpDayResult[] bpStatistics) {

        // Updates must run on the UI thread.
        final Activity activity = getActivity();
        // The callback can arrive after the fragment has been detached; with no activity there are
        // no views to update, so the result is dropped.
        if (null != activity && isAdded()) {
            // The stats manager may call back on another thread, and views may only be changed on
            // the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the fragment can be detached between posting the
                    // runnable and running it.
                    if (getActivity() != null && isAdded()) {
                        if (null != antivirusChart) {
                            if (null != avStatistics) {

                                // Running totals over every day in the array, used only for the
                                // three summary texts.
                                int totalInfections = 0;
                                int totalRemovals = 0;
                                int totalScans = 0;

                                // Get ready to parse the data.
                                List<ChartBarEntry> values =
                                        new LinkedList<ChartBarEntry>();
                                int colors[] = new int[avStatistics.length];
                                Resources resources = getResources();

                                // Parse the result.
                                for (int i = 0; i < avStatistics.length; ++i) {
                                    AvDayResult day = avStatistics[i];

                                    // Build hashes and get sums.
                                    totalInfections += day.infections;
                                    totalRemovals += day.removals;
                                    totalScans += day.scans;
                                    // Bar height is that day's infection count and its x position
                                    // is the array index, so array order is the left-to-right
                                    // order on the chart.
                                    values.add(new ChartBarEntry(day.infections, i));

                                    // Set color.
                                    int color = R.color.transparent;
                                    // Removals take priority over scans: 2 infections with 1
                                    // removal gives orange, 2 infections with 0 removals and 3
                                    // scans gives blue, and a day with no scans stays transparent.
                                    if (day.removals > 0) {
                                        color = R.color.orange;
                                    } else if (day.scans > 0) {
                                        color = R.color.blue;
                                    }
                                    // Turns the color resource id into the actual color value that
                                    // the chart expects.
                                    colors[i] = resources.getColor(color);
                                }

                                // Set text to labels.
                                antivirusCountText.setText(
                                        getString(R.string.virus_count_text, totalInfections));
                                // Shows the summed scan count under the infection total.
                                antivirusSubCountText.setText(
                                        getString(R.string.scanned_files_text, totalScans));
                                antivirusLabelText.setText(
                                        getString(R.string.removed_count_text, totalRemovals));

                                // Update the chart.
                                setChartData(values, colors, antivirusChart);
                            }
                        }

                        if (null != browsingChart) {
                            if (null != bpStatistics) {

                                int totalBlocks = 0;
                                int totalVisits = 0;

                                // Get ready to parse the data.
                                List<ChartBarEntry> values = new LinkedList<ChartBarEntry>();
                                int colors[] = new int[bpStatistics.length];
                                Resources resources = getResources();

                                // Parse the result.
                                for (int i = 0; i < bpStatistics.length; ++i) {
                                    BpDayResult day = bpStatistics[i];

                                    // Build hashes and get sums.
                                    totalBlocks += day.sessionStops;
                                    totalVisits += day.sessionStarts;
                                    // Bar height is the day's sessionStops, which is also what the
                                    // blocked total adds up; sessionStarts feeds only the visits
                                    // total and the color.
                                    values.add(new ChartBarEntry(day.sessionStops, i));

                                    // Set color.
                                    int color;

                                    // Any day with at least one session start gets an orange bar;
                                    // days with no starts are drawn transparent.
                                    if (day.sessionStarts > 0) {
                                        color = R.color.orange;
                                    } else {
                                        color = R.color.transparent;
                                    }
                                    colors[i] = resources.getColor(color);
                                }

                                // Set text to labels.
                                browsingCountText.setText(
                                        getString(R.string.blocked_count_text, totalBlocks));
                                browsingLabelText.setText(
                                        getString(R.string.visits_count_text, totalVisits));

                                // Update the chart.
                                setChartData(values, colors, browsingChart);
                            }
                        }
                    }
                }
            });
        }
    }
}
