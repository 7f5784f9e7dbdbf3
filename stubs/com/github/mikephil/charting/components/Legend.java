// Small stand-in for MPAndroidChart's Legend (com.github.mikephil.charting), written from this
// project's callers because the library is not served by the Maven registry.
package com.github.mikephil.charting.components;

/**
 * The colour box and label of each data set, drawn under the chart while enabled.
 */
public class Legend extends ComponentBase {
}
