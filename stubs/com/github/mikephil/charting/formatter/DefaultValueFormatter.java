// Small stand-in for MPAndroidChart's DefaultValueFormatter (com.github.mikephil.charting), written
// from this project's callers because the library is not served by the Maven registry.
package com.github.mikephil.charting.formatter;

import java.text.DecimalFormat;

/**
 * Writes a value with a fixed number of decimals, e.g. 2 digits turn 7.6049 into "7.60".
 */
public class DefaultValueFormatter extends ValueFormatter {
    private final DecimalFormat format;

    public DefaultValueFormatter(int digits) {
        StringBuilder pattern = new StringBuilder("0");
        if (digits > 0) {
            pattern.append('.');
            for (int i = 0; i < digits; i++) {
                pattern.append('0');
            }
        }
        format = new DecimalFormat(pattern.toString());
    }

    @Override
    public String getFormattedValue(float value) {
        return format.format(value);
    }
}
