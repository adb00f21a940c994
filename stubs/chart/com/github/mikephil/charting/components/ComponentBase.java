/*
 * Stand-in for the chart library MPAndroidChart, which no registry here serves: only the members
 * that FragmentLogDisplay calls. A part of the chart that can be switched on or off.
 */
package com.github.mikephil.charting.components;

public class ComponentBase {

    /**
     * The stand-in draws no description, legend or axis labels, so switching them off changes
     * nothing on screen.
     */
    public void setEnabled(boolean enabled) {
    }
}
