/*
 * Stand-in for the chart library MPAndroidChart (see ComponentBase): the x axis settings, which
 * change nothing in the stand-in, as it draws no axis labels.
 */
package com.github.mikephil.charting.components;

public class XAxis extends ComponentBase {

    public enum XAxisPosition { BOTTOM }

    public void setPosition(XAxisPosition position) {
    }

    public void setGranularity(float granularity) {
    }

    public void setGranularityEnabled(boolean granularityEnabled) {
    }
}
