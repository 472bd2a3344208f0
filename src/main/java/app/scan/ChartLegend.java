/*
 * Lets a bar chart's legend be shown or hidden; it is shown by default.
 */
package app.scan;

/**
 * The legend of a StatsBarChart, naming its data set.
 */
public class ChartLegend {
    public boolean enabled = true;
}
