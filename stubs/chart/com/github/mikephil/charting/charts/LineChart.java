/*
 * Stand-in for the chart library MPAndroidChart, which no registry here serves: a view that draws
 * its lines, the limit lines of its left axis, or its no-data text. Only the members that
 * FragmentLogDisplay calls.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

public class LineChart extends View {
    private final ComponentBase description = new ComponentBase();
    private final ComponentBase legend = new ComponentBase();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private String noDataText = "No chart data available.";
    private int noDataTextColor = Color.BLACK;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setNoDataTextColor(int color) {
        noDataTextColor = color;
    }

    public ComponentBase getDescription() {
        return description;
    }

    public ComponentBase getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setData(LineData data) {
        this.data = data;
    }

    public LineData getData() {
        return data;
    }

    /**
     * Drops the data, so the no-data text is drawn again.
     */
    public void clear() {
        data = null;
        invalidate();
    }

    /**
     * Unlike MPAndroidChart, which also draws axes, grid lines, axis labels, a legend and a
     * description by default, this stub draws only the points, the segments between them and the
     * left axis's limit lines. It draws the limit lines in gray, and its value range is stretched
     * to include them.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getEntryCount() == 0) {
            paint.setColor(noDataTextColor);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        // The value range spans every point and every limit line, so that all of them show
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (LineDataSet dataSet : data.getDataSets()) {
            for (Entry entry : dataSet.getEntries()) {
                minX = Math.min(minX, entry.getX());
                maxX = Math.max(maxX, entry.getX());
                minY = Math.min(minY, entry.getY());
                maxY = Math.max(maxY, entry.getY());
            }
        }
        for (LimitLine limitLine : axisLeft.getLimitLines()) {
            minY = Math.min(minY, limitLine.getLimit());
            maxY = Math.max(maxY, limitLine.getLimit());
        }
        float margin = paint.getStrokeWidth() * 3;
        float scaleX = (getWidth() - 2 * margin) / Math.max(maxX - minX, 1e-6f);
        float scaleY = (getHeight() - 2 * margin) / Math.max(maxY - minY, 1e-6f);

        paint.setColor(Color.GRAY);
        for (LimitLine limitLine : axisLeft.getLimitLines()) {
            float y = getHeight() - margin - (limitLine.getLimit() - minY) * scaleY;
            canvas.drawLine(margin, y, getWidth() - margin, y, paint);
        }
        for (LineDataSet dataSet : data.getDataSets()) {
            float lastX = 0, lastY = 0;
            for (int i = 0; i < dataSet.getEntries().size(); i++) {
                Entry entry = dataSet.getEntries().get(i);
                float x = margin + (entry.getX() - minX) * scaleX;
                float y = getHeight() - margin - (entry.getY() - minY) * scaleY;
                if (i > 0) {
                    paint.setColor(dataSet.getColor());
                    canvas.drawLine(lastX, lastY, x, y, paint);
                }
                paint.setColor(dataSet.getCircleColor());
                canvas.drawCircle(x, y, margin / 2, paint);
                lastX = x;
                lastY = y;
            }
        }
    }
}
