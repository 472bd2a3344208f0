/*
 * Turns an array of ARGB ints into a boxed list, the form the chart data sets keep their colours
 * in.
 */
package app.scan;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the colour lists of chart data sets.
 */
public final class ChartColors {

    private ChartColors() {
    }

    /**
     * Returns the given ARGB colours as a list, in the same order.
     */
    public static List<Integer> createColors(int[] colors) {
        // The list is sized to the array up front; an empty array gives an empty list.
        List<Integer> list = new ArrayList<Integer>(colors.length);
        for (int color : colors) {
            list.add(color);
        }
        return list;
    }
}
