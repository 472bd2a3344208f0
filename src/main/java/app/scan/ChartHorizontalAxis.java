/*
 * Settings of a bar chart's x axis: grid lines, axis line and position, all drawn by default.
 */
package app.scan;

/**
 * The x axis of a StatsBarChart.
 */
public class ChartHorizontalAxis {

    /** Where the axis runs along the chart. */
    public enum Position {
        /**
         * Bottom is the only position there is.
         */
        BOTTOM
    }

    /**
     * Whether vertical grid lines are drawn at the x slots.
     */
    public boolean drawGridLines = true;

    /** Whether the axis line is drawn. */
    public boolean drawAxisLine = true;

    public Position position = Position.BOTTOM;
}
