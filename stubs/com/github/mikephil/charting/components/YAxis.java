// Small stand-in for MPAndroidChart's YAxis (com.github.mikephil.charting), written from this
// project's callers because the library is not served by the Maven registry.
package com.github.mikephil.charting.components;

/**
 * A vertical axis (left or right of the bars).
 */
public class YAxis extends AxisBase {
}
