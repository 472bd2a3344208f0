/*
 * A single bar: value gives its height and xIndex picks its label slot.
 */
package app.scan;

/**
 * One bar of a StatsBarChart: its value, which sets the bar height, and its x index, the slot the
 * bar stands in.
 */
public class ChartBarEntry {
    final float value;
    final int xIndex;

    public ChartBarEntry(float value, int xIndex) {
        this.value = value;
        this.xIndex = xIndex;
    }
}
