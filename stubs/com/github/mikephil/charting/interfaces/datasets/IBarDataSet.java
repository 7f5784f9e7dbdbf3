// Small stand-in for MPAndroidChart's IBarDataSet (com.github.mikephil.charting), written from this
// project's callers because the library is not served by the Maven registry.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

/**
 * What the bar chart reads from a data set, and what ChartAnimator changes in it.
 */
public interface IBarDataSet {
    String getLabel();

    int getEntryCount();

    BarEntry getEntryForIndex(int index);

    /** The colour of the bar at index; the colours repeat when there are fewer than bars. */
    int getColor(int index);

    void clear();

    boolean addEntry(BarEntry entry);
}
