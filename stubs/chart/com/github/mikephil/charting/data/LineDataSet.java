/*
 * Stand-in for the chart library MPAndroidChart (see components.ComponentBase): the points of one
 * line and how it is drawn.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

public class LineDataSet {
    final List<Entry> entries;
    int color = Color.BLACK;
    int circleColor = Color.BLACK;

    /**
     * Label ignored; MPAndroidChart keeps it for the legend.
     */
    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
    }

    /**
     * The stand-in draws no value labels, and no legend to show the label in.
     */
    public void setDrawValues(boolean drawValues) {
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public int getColor() {
        return color;
    }

    public int getCircleColor() {
        return circleColor;
    }
}
