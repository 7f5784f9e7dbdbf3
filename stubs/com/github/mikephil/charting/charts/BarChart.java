// Small stand-in for MPAndroidChart's BarChart (com.github.mikephil.charting), written from this
// project's callers because the library is not served by the Maven registry.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

/**
 * Draws the bars of its data sets, one slot per x step, scaled so that the value range (always
 * including 0) fills the height left after the labels. For example, bars at x 0..13 get 14 slots
 * and each bar takes 85% of its slot.
 */
public class BarChart extends BarLineChartBase {
    private static final int Y_STEPS = 4;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean drawValueAboveBar = true;
    private boolean drawValueAtBottomBar;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Values go above the bars when true, inside their tops when false. */
    public void setDrawValueAboveBar(boolean enabled) {
        this.drawValueAboveBar = enabled;
        invalidate();
    }

    /** When true, values are written just above the base of each bar instead. */
    public void setDrawValueAtBottomBar(boolean enabled) {
        this.drawValueAtBottomBar = enabled;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float dp = getResources().getDisplayMetrics().density;
        int count = 0;
        float minX = 0f, maxX = 0f, minY = 0f, maxY = 0f;
        for (int s = 0; data != null && s < data.getDataSetCount(); s++) {
            IBarDataSet set = data.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                minX = count == 0 ? e.getX() : Math.min(minX, e.getX());
                maxX = count == 0 ? e.getX() : Math.max(maxX, e.getX());
                minY = Math.min(minY, e.getY());
                maxY = Math.max(maxY, e.getY());
                count++;
            }
        }
        if (count == 0) {
            paint.setColor(Color.GRAY);
            paint.setTextSize(12f * dp);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        if (maxY == minY) {
            maxY = minY + 1f;
        }

        // Plot area: room for the legend, the x labels and the values above the bars.
        float pad = 4f * dp;
        float valueSize = 9f * dp;
        float top = pad;
        float bottom = getHeight() - pad;
        float legendY = bottom;
        if (legend.isEnabled()) {
            bottom -= legend.getTextSize() * dp + pad;
        }
        boolean xLabels = xAxis.isEnabled() && xAxis.isDrawLabelsEnabled();
        float xLabelY = bottom;
        if (xLabels && xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
            bottom -= xAxis.getTextSize() * dp + pad;
        } else if (xLabels) {
            top += xAxis.getTextSize() * dp;
            xLabelY = top;
            top += pad;
        }
        top += valueSize + pad;
        float left = pad;
        float right = getWidth() - pad;
        paint.setTextSize(axisLeft.getTextSize() * dp);
        if (axisLeft.isEnabled() && axisLeft.isDrawLabelsEnabled()) {
            left += paint.measureText(axisLabel(axisLeft, maxY)) + pad;
        }
        if (axisRight.isEnabled() && axisRight.isDrawLabelsEnabled()) {
            right -= paint.measureText(axisLabel(axisRight, maxY)) + pad;
        }
        float slot = (right - left) / (maxX - minX + 1f);
        float height = bottom - top;

        // Horizontal grid lines and y labels at even steps of the value range.
        paint.setStrokeWidth(dp / 2f);
        for (int i = 0; i <= Y_STEPS; i++) {
            float value = minY + (maxY - minY) * i / Y_STEPS;
            float y = bottom - (value - minY) / (maxY - minY) * height;
            drawYAxisStep(canvas, axisLeft, value, y, left, right, left - pad, Paint.Align.RIGHT);
            drawYAxisStep(canvas, axisRight, value, y, left, right, right + pad, Paint.Align.LEFT);
        }

        // x grid lines and labels at the bars of data set 0, at most labelCount of them.
        IBarDataSet first = data.getDataSetByIndex(0);
        int labelStep = Math.max(1, (int) Math.ceil(first.getEntryCount()
                / (float) Math.max(1, xAxis.getLabelCount())));
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; xAxis.isEnabled() && i < first.getEntryCount(); i += labelStep) {
            float x = first.getEntryForIndex(i).getX();
            float center = left + (x - minX + 0.5f) * slot;
            if (xAxis.isDrawGridLinesEnabled()) {
                paint.setColor(Color.LTGRAY);
                canvas.drawLine(center, top, center, bottom, paint);
            }
            if (xLabels) {
                paint.setColor(xAxis.getTextColor());
                paint.setTextSize(xAxis.getTextSize() * dp);
                canvas.drawText(axisLabel(xAxis, x), center, xLabelY, paint);
            }
        }

        // Bars and their values.
        boolean values = data.isDrawValuesEnabled() && count <= maxVisibleCount;
        paint.setTextSize(valueSize);
        for (int s = 0; s < data.getDataSetCount(); s++) {
            IBarDataSet set = data.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float center = left + (e.getX() - minX + 0.5f) * slot;
                float barTop = bottom - (Math.max(0f, e.getY()) - minY) / (maxY - minY) * height;
                float barBase = bottom - (Math.min(0f, e.getY()) - minY) / (maxY - minY) * height;
                paint.setColor(set.getColor(i));
                canvas.drawRect(center - slot * 0.425f, barTop, center + slot * 0.425f, barBase, paint);
                if (values) {
                    paint.setColor(data.getValueTextColor());
                    float y = drawValueAtBottomBar ? barBase - pad
                            : drawValueAboveBar ? barTop - pad : barTop + valueSize + pad;
                    canvas.drawText(data.getValueFormatter().getFormattedValue(e.getY()), center, y, paint);
                }
            }
        }

        // Legend: a colour box and the label of each data set, left to right.
        if (legend.isEnabled()) {
            float size = legend.getTextSize() * dp;
            float x = pad;
            paint.setTextSize(size);
            paint.setTextAlign(Paint.Align.LEFT);
            for (int s = 0; s < data.getDataSetCount(); s++) {
                IBarDataSet set = data.getDataSetByIndex(s);
                paint.setColor(set.getColor(0));
                canvas.drawRect(x, legendY - size, x + size, legendY, paint);
                x += size + pad;
                paint.setColor(legend.getTextColor());
                String label = set.getLabel() == null ? "" : set.getLabel();
                canvas.drawText(label, x, legendY, paint);
                x += paint.measureText(label) + 2 * pad;
            }
        }

        // Description: bottom right of the plot area, raised by its y offset.
        if (description.isEnabled() && description.getText() != null) {
            paint.setColor(description.getTextColor());
            paint.setTextSize(description.getTextSize() * dp);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.getText(), right, bottom - description.getYOffset() * dp, paint);
        }
    }

    private void drawYAxisStep(Canvas canvas, AxisBase axis, float value, float y, float left,
                               float right, float labelX, Paint.Align align) {
        if (!axis.isEnabled()) {
            return;
        }
        if (axis.isDrawGridLinesEnabled()) {
            paint.setColor(Color.LTGRAY);
            canvas.drawLine(left, y, right, y, paint);
        }
        if (axis.isDrawLabelsEnabled()) {
            paint.setColor(axis.getTextColor());
            paint.setTextSize(axis.getTextSize() * getResources().getDisplayMetrics().density);
            paint.setTextAlign(align);
            canvas.drawText(axisLabel(axis, value), labelX, y, paint);
        }
    }

    private static String axisLabel(AxisBase axis, float value) {
        if (axis.getValueFormatter() != null) {
            return axis.getValueFormatter().getFormattedValue(value);
        }
        return String.valueOf(Math.round(value * 10f) / 10f);
    }
}
