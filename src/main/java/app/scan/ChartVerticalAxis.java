/*
 * Settings of a bar chart's side value axis: its lowest value, label and grid colours, and how
 * label values are formatted.
 */
package app.scan;

import android.graphics.Color;

/**
 * A value axis at the left or right side of a StatsBarChart.
 */
public class ChartVerticalAxis {
    /** Lowest value of the axis; NaN lets the chart start at the smallest value, or at 0. */
    public float axisMinimum = Float.NaN;

    /** ARGB colour of the labels. */
    public int textColor = Color.BLACK;

    /** ARGB colour of the grid lines. */
    public int gridColor = Color.GRAY;

    /**
     * Whether horizontal grid lines are drawn in gridColor.
     */
    public boolean drawGridLines = true;

    /**
     * Whether value labels are drawn in textColor.
     */
    public boolean drawLabels = true;

    /** Turns the label values into text; null writes them as plain numbers. */
    public FloatFormatter valueFormatter;
}
