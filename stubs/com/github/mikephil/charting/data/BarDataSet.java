// Small stand-in for MPAndroidChart's BarDataSet (com.github.mikephil.charting), written from this
// project's callers because the library is not served by the Maven registry.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

/**
 * A labelled list of bars and their colours. The list given is kept, not copied, so getEntries
 * returns the same list and clear/addEntry change it.
 */
public class BarDataSet implements IBarDataSet {
    private List<BarEntry> entries;
    private final String label;
    private int[] colors = {Color.rgb(140, 234, 255)};

    public BarDataSet(List<BarEntry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public void setEntries(List<BarEntry> entries) {
        this.entries = entries;
    }

    public List<BarEntry> getEntries() {
        return entries;
    }

    public void setColors(int... colors) {
        this.colors = colors;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public int getEntryCount() {
        return entries.size();
    }

    @Override
    public BarEntry getEntryForIndex(int index) {
        return entries.get(index);
    }

    @Override
    public int getColor(int index) {
        return colors[index % colors.length];
    }

    @Override
    public void clear() {
        entries.clear();
    }

    @Override
    public boolean addEntry(BarEntry entry) {
        return entries.add(entry);
    }
}
