// Small stand-in for MPAndroidChart's Description (com.github.mikephil.charting), written from
// this project's callers because the library is not served by the Maven registry.
package com.github.mikephil.charting.components;

/**
 * A text drawn right-aligned on the bottom edge of the chart's bar area, raised by the y offset
 * (dp); a negative offset lowers it into the label row.
 */
public class Description extends ComponentBase {
    private String text = "";

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
