/*
 * Stand-in for the chart library MPAndroidChart, which no registry here serves: only the members
 * that FragmentLogDisplay calls. A part of the chart that can be switched on or off.
 */
package com.github.mikephil.charting.components;

public class ComponentBase {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
