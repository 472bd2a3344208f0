/*
 * Draws a bar chart straight onto a Canvas from a ChartBarData of entries, labels, colours and a
 * drawValues flag. onDraw finds the value range and slot count, reserves room on the right for the
 * right-axis labels, then draws the grid background, the bars with their shadows and values, the
 * bottom axis line and the two range labels. Setters and the axis objects from the getters only
 * store configuration, and nothing is redrawn until the view is invalidated, which refreshChart
 * does.
 */
package app.scan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.text.DecimalFormat;
import java.util.List;

/**
 * A bar chart of the protection statistics: one bar per entry, standing in the slot of its x
 * index and scaled between the left axis minimum (when unset, the smallest value or 0) and the
 * largest value. The right axis writes the values of the bottom and top of that range next to
 * the bars; the x axis draws its line under them. The chart does not zoom or take touches, and
 * draws no legend, description or grid lines.
 */
public class StatsBarChart extends View {
    /** Part of each slot taken by its bar; the rest is the gap between bars. */
    private static final float BAR_WIDTH = 0.8f;
    private static final int GRID_BACKGROUND_COLOR = 0xFFF0F0F0;
    private static final int BAR_SHADOW_COLOR = 0xFFD7D7D7;
    /** Colour of the axis line, the bar values and the no-data text. */
    private static final int FRAME_COLOR = Color.GRAY;

    private final ChartLegend legend = new ChartLegend();
    private final ChartVerticalAxis leftAxis = new ChartVerticalAxis();
    private final ChartVerticalAxis rightAxis = new ChartVerticalAxis();
    private final ChartHorizontalAxis xAxis = new ChartHorizontalAxis();

    /**
     * One paint serves every shape and text, so each drawing step sets its own colour and
     * alignment first.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * At most one decimal: 3.0 shows as "3" and 2.46 as "2.5".
     */
    private final DecimalFormat plainFormat = new DecimalFormat("0.#");
    /**
     * 10sp in pixels, so labels follow the user's font scale.
     */
    private final float textSize;
    /**
     * 4dp between a bar and its value label, and between the bars and the right-axis labels.
     */
    private final float gap;

    private ChartBarData data;
    private String noDataText;
    private String description;
    private boolean drawGridBackground;
    private boolean drawBarShadow;
    private boolean doubleTapToZoomEnabled = true;
    private boolean pinchZoom = true;
    private boolean touchEnabled = true;

    public StatsBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        textSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics());
        gap = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        paint.setTextSize(textSize);
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        doubleTapToZoomEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ChartLegend getLegend() {
        return legend;
    }

    public ChartVerticalAxis getLeftAxis() {
        return leftAxis;
    }

    public ChartVerticalAxis getRightAxis() {
        return rightAxis;
    }

    public ChartHorizontalAxis getXAxis() {
        return xAxis;
    }

    /** Text drawn in the middle of the chart while it has no bars. */
    public void setNoDataText(String text) {
        noDataText = text;
    }

    /** Sets the bars; they show at the next refreshChart. */
    public void setData(ChartBarData data) {
        this.data = data;
    }

    /** Redraws the chart with its current data. */
    public void refreshChart() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float left = getPaddingLeft();
        // Room for the labels centred on the top and bottom of the range, and for bar values.
        final float top = getPaddingTop() + textSize;
        // Half a text height above the bottom padding keeps the bottom label, centred on this
        // line, inside the view.
        final float bottom = getHeight() - getPaddingBottom() - textSize / 2;
        float right = getWidth() - getPaddingRight();

        // With no data or no entries, only the optional no-data text is drawn, centred both ways.
        if (data == null || data.dataSet.entries.isEmpty()) {
            if (noDataText != null) {
                paint.setColor(FRAME_COLOR);
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(noDataText, (left + right) / 2,
                        getHeight() / 2f - (paint.ascent() + paint.descent()) / 2, paint);
            }
            return;
        }
        final List<ChartBarEntry> entries = data.dataSet.entries;

        // Range of the values and number of slots.
        float min = leftAxis.axisMinimum;
        // Starting values that the first entry replaces.
        float smallest = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        // Slots cover every label and the highest xIndex: 7 labels and an entry at xIndex 9 give
        // 10 slots.
        int slots = data.labels.length;
        for (ChartBarEntry entry : entries) {
            smallest = Math.min(smallest, entry.value);
            max = Math.max(max, entry.value);
            slots = Math.max(slots, entry.xIndex + 1);
        }
        // NaN marks an unset minimum; the range then starts at zero unless a value is negative, so
        // values -2 and 4 give min -2.
        if (Float.isNaN(min)) {
            min = Math.min(0f, smallest);
        }
        // Keeps max - min positive for the scale: with a set minimum of 5 and all values 5, the
        // range becomes 5 to 6.
        if (max <= min) {
            max = min + 1f;
        }

        // The right-axis labels take their width from the right of the bars.
        String minLabel = null;
        String maxLabel = null;
        if (rightAxis.drawLabels) {
            minLabel = format(rightAxis, min);
            maxLabel = format(rightAxis, max);
            // The wider label plus the gap comes off the drawing width before the slots are
            // measured.
            right -= Math.max(paint.measureText(minLabel), paint.measureText(maxLabel)) + gap;
        }

        if (drawGridBackground) {
            paint.setColor(GRID_BACKGROUND_COLOR);
            canvas.drawRect(left, top, right, bottom, paint);
        }

        // Slot width in pixels, and pixels per unit of value; scale maps min to bottom and max to
        // top.
        final float slot = (right - left) / slots;
        final float scale = (bottom - top) / (max - min);
        final List<Integer> colors = data.dataSet.colors;
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < entries.size(); i++) {
            final ChartBarEntry entry = entries.get(i);
            // The bar is centred in its slot: with left 0, slot 100 px and xIndex 2, it spans 210
            // to 290.
            final float barLeft = left + slot * entry.xIndex + slot * (1 - BAR_WIDTH) / 2;
            final float barRight = barLeft + slot * BAR_WIDTH;
            if (drawBarShadow) {
                paint.setColor(BAR_SHADOW_COLOR);
                canvas.drawRect(barLeft, top, barRight, bottom, paint);
            }
            // Values below min are clamped to it and draw as bars of zero height; with min -2 and
            // max 4, a value of 4 reaches top.
            final float barTop = bottom - (Math.max(entry.value, min) - min) * scale;
            // Colours cycle by the entry's position in the list, not by its xIndex; with no
            // colours every bar is gray.
            paint.setColor(colors == null || colors.isEmpty()
                    ? FRAME_COLOR : colors.get(i % colors.size()));
            canvas.drawRect(barLeft, barTop, barRight, bottom, paint);
            if (data.dataSet.drawValues) {
                paint.setColor(FRAME_COLOR);
                // The value is written one gap above its bar, centred on it.
                canvas.drawText(plainFormat.format(entry.value),
                        (barLeft + barRight) / 2, barTop - gap, paint);
            }
        }

        // The line is drawn only for the bottom position; other positions draw none.
        if (xAxis.drawAxisLine && xAxis.position == ChartHorizontalAxis.Position.BOTTOM) {
            paint.setColor(FRAME_COLOR);
            canvas.drawLine(left, bottom, right, bottom, paint);
        }

        if (rightAxis.drawLabels) {
            // Each label is centred on the height of the value it names.
            final float centre = -(paint.ascent() + paint.descent()) / 2;
            paint.setColor(rightAxis.textColor);
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(minLabel, right + gap, bottom + centre, paint);
            canvas.drawText(maxLabel, right + gap, top + centre, paint);
        }
    }

    private String format(ChartVerticalAxis axis, float value) {
        // A formatter set on the axis takes precedence over the one-decimal default.
        return axis.valueFormatter != null
                ? axis.valueFormatter.format(value) : plainFormat.format(value);
    }
}
