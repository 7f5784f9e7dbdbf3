// Small stand-in for MPAndroidChart's BarLineChartBase (com.github.mikephil.charting), written from
// this project's callers because the library is not served by the Maven registry.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;

/**
 * Adds the left and right axes and the limit on how many values are written.
 */
public abstract class BarLineChartBase extends Chart {
    final YAxis axisLeft = new YAxis();
    final YAxis axisRight = new YAxis();
    int maxVisibleCount = 100;

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /** Values are written on the bars only while there are at most count bars. */
    public void setMaxVisibleValueCount(int count) {
        this.maxVisibleCount = count;
        invalidate();
    }

    /** This stand-in has no touch zoom, so there is no scaling to switch on or off. */
    public void setScaleEnabled(boolean enabled) {
    }

    /** This stand-in fits the value range to the data on every draw, whatever the flag. */
    public void setAutoScaleMinMaxEnabled(boolean enabled) {
    }
}
