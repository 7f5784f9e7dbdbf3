// Small stand-in for MPAndroidChart's AxisBase (com.github.mikephil.charting), written from this
// project's callers because the library is not served by the Maven registry.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * Grid lines, labels and the label formatter of an axis.
 */
public abstract class AxisBase extends ComponentBase {
    private boolean drawGridLines = true;
    private boolean drawLabels = true;
    private ValueFormatter valueFormatter;
    private int labelCount = 6;

    public void setDrawGridLines(boolean enabled) {
        this.drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setDrawLabels(boolean enabled) {
        this.drawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    /** Without a formatter the chart writes the plain number. */
    public void setValueFormatter(ValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    /**
     * At most count labels are drawn. force asks for exactly count labels; this stand-in always
     * places labels on bars, so it has no effect.
     */
    public void setLabelCount(int count, boolean force) {
        this.labelCount = count;
    }

    public int getLabelCount() {
        return labelCount;
    }

    /**
     * This stand-in always fits the axis to the data when it draws, so there is no custom maximum
     * to drop.
     */
    public void resetAxisMaximum() {
    }

    /** As resetAxisMaximum: the minimum always follows the data. */
    public void resetAxisMinimum() {
    }
}
