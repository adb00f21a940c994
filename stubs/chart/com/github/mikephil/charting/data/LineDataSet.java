/*
 * Stand-in for the chart library MPAndroidChart (see components.ComponentBase): the points of one
 * line and how it is drawn.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

public class LineDataSet {
    final List<Entry> entries;
    final String label;
    int color = Color.BLACK;
    int circleColor = Color.BLACK;
    boolean drawValues = true;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
    }

    public void setDrawValues(boolean drawValues) {
        this.drawValues = drawValues;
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
