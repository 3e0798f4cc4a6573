/*
 * Draws each data set as straight segments through its entries, with a circle and the value at
 * each entry.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MPAndroidChart's line chart: a line through each data set's entries, a circle on
 * each and its value above it.
 */
public class LineChart extends BarLineChartBase<LineData> {

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected List<String> legendLabels() {
        List<String> labels = new ArrayList<>();
        for (ILineDataSet set : mData.getDataSets()) {
            labels.add(set.getLabel());
        }
        return labels;
    }

    @Override
    protected List<Integer> legendColors() {
        List<Integer> colors = new ArrayList<>();
        for (ILineDataSet set : mData.getDataSets()) {
            colors.add(set.getColor());
        }
        return colors;
    }

    @Override
    protected List<? extends Entry> allEntries() {
        List<Entry> entries = new ArrayList<>();
        for (ILineDataSet set : mData.getDataSets()) {
            entries.addAll(set.getEntries());
        }
        return entries;
    }

    @Override
    protected void drawEntries(Canvas canvas) {
        for (ILineDataSet set : mData.getDataSets()) {
            Entry previous = null;
            for (Entry entry : set.getEntries()) {
                mPaint.setColor(set.getColor());
                mPaint.setStrokeWidth(2 * mDensity);
                if (previous != null) {
                    canvas.drawLine(toX(previous.getX()), toY(previous.getY()), toX(entry.getX()), toY(entry.getY()), mPaint);
                }
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(set.getCircleColor());
                canvas.drawCircle(toX(entry.getX()), toY(entry.getY()), 4 * mDensity, mPaint);
                drawValue(canvas, entry.getY(), toX(entry.getX()), toY(entry.getY()) - 6 * mDensity);
                previous = entry;
            }
        }
    }
}
