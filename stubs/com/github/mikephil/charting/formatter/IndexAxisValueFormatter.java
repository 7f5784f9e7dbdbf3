// Small stand-in for MPAndroidChart's IndexAxisValueFormatter (com.github.mikephil.charting),
// written from this project's callers because the library is not served by the Maven registry.
package com.github.mikephil.charting.formatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Labels an x position with the label at that index: with labels ["1", "2", "3"], x 1 gives "2".
 * Positions outside the list give an empty label.
 */
public class IndexAxisValueFormatter extends ValueFormatter {
    private final List<String> labels;

    public IndexAxisValueFormatter(Collection<String> labels) {
        this.labels = new ArrayList<>(labels);
    }

    @Override
    public String getFormattedValue(float value) {
        int index = Math.round(value);
        return index >= 0 && index < labels.size() ? labels.get(index) : "";
    }
}
