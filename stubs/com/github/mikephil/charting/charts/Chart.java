// Small stand-in for MPAndroidChart's Chart (com.github.mikephil.charting), written from this
// project's callers because the library is not served by the Maven registry.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;

/**
 * Holds what a chart draws: its data, x axis, legend, description and the text shown while it has
 * no data. Every change is drawn on the next onDraw.
 */
public abstract class Chart extends View {
    BarData data;
    final XAxis xAxis = new XAxis();
    final Legend legend = new Legend();
    Description description = new Description();
    String noDataText = "No chart data available.";

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(BarData data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public BarData getData() {
        return data;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setDescription(Description description) {
        this.description = description;
        invalidate();
    }

    public void setNoDataText(String text) {
        this.noDataText = text;
        invalidate();
    }

    /** Call after changing the entries of a data set; the chart is drawn again from them. */
    public void notifyDataSetChanged() {
        invalidate();
    }
}
