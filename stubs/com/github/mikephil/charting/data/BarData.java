// Small stand-in for MPAndroidChart's BarData (com.github.mikephil.charting), written from this
// project's callers because the library is not served by the Maven registry.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.DefaultValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

/**
 * The data sets of one bar chart and how their values are written above (or on) the bars.
 */
public class BarData {
    private final IBarDataSet[] dataSets;
    private ValueFormatter valueFormatter = new DefaultValueFormatter(1);
    private int valueTextColor = Color.BLACK;
    private boolean drawValues = true;

    public BarData(IBarDataSet... dataSets) {
        this.dataSets = dataSets;
    }

    public int getDataSetCount() {
        return dataSets.length;
    }

    public IBarDataSet getDataSetByIndex(int index) {
        return dataSets[index];
    }

    public void setValueFormatter(ValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setValueTextColor(int color) {
        this.valueTextColor = color;
    }

    public int getValueTextColor() {
        return valueTextColor;
    }

    public void setDrawValues(boolean enabled) {
        this.drawValues = enabled;
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }
}
