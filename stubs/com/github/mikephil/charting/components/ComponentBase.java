// Small stand-in for MPAndroidChart's ComponentBase (com.github.mikephil.charting), written from
// this project's callers because the library is not served by the Maven registry.
package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * What the axes, the legend and the description share: whether they are drawn, their text colour
 * and size (in dp), and a vertical offset (in dp).
 */
public abstract class ComponentBase {
    private boolean enabled = true;
    private int textColor = Color.BLACK;
    private float textSize = 10f;
    private float yOffset = 5f;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextSize(float size) {
        this.textSize = size;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setYOffset(float yOffset) {
        this.yOffset = yOffset;
    }

    public float getYOffset() {
        return yOffset;
    }
}
