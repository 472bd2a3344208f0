/*
 * Holds a bar chart's entries and label, the per-bar colours and whether values are drawn. Both
 * fields are public and can be changed after construction.
 */
package app.scan;

import android.graphics.Color;

import java.util.List;

/**
 * The bars of a StatsBarChart with their label. Entry i is painted in colors[i], the colours
 * repeating when there are fewer colours than entries.
 */
public class ChartBarDataSet {
    /** ARGB colours of the bars, matched to the entries by index. */
    public List<Integer> colors = ChartColors.createColors(new int[]{Color.GRAY});

    /** Whether the value of each bar is written above it. */
    public boolean drawValues = true;

    /**
     * Kept as the given list, not copied, so later changes by the caller show in the chart.
     */
    final List<ChartBarEntry> entries;
    final String label;

    public ChartBarDataSet(List<ChartBarEntry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }
}
