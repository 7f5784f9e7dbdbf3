// Small stand-in for MPAndroidChart's ValueFormatter (com.github.mikephil.charting), written from
// this project's callers because the library is not served by the Maven registry.
package com.github.mikephil.charting.formatter;

/**
 * Turns a bar value or an x position into the text the chart draws.
 */
public abstract class ValueFormatter {
    public abstract String getFormattedValue(float value);
}
