/*
 * Pairs the x labels of a bar chart with the one data set whose entries stand in those label
 * slots.
 */
package app.scan;

/**
 * The content of a StatsBarChart: one x label per slot and the data set of bars standing in those
 * slots.
 */
public class ChartBarData {
    final String[] labels;
    final ChartBarDataSet dataSet;

    public ChartBarData(String[] labels, ChartBarDataSet dataSet) {
        this.labels = labels;
        this.dataSet = dataSet;
    }
}
