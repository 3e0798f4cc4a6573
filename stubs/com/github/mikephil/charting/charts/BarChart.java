/*
 * Draws one filled bar per entry in its data set's colour, spanning the bar width around its x,
 * with the value above it.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MPAndroidChart's bar chart: a bar per entry, in its data set's colour, with its
 * value above it.
 */
public class BarChart extends BarLineChartBase<BarData> {

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarData getBarData() {
        return mData;
    }

    /**
     * Ignored here, while MPAndroidChart draws a shadow behind each bar when this is enabled.
     */
    public void setDrawBarShadow(boolean draw) {
    }

    public void groupBars(float fromX, float groupSpace, float barSpace) {
        mData.groupBars(fromX, groupSpace, barSpace);
        invalidate();
    }

    @Override
    protected List<String> legendLabels() {
        List<String> labels = new ArrayList<>();
        for (BarDataSet set : mData.getDataSets()) {
            labels.add(set.getLabel());
        }
        return labels;
    }

    @Override
    protected List<Integer> legendColors() {
        List<Integer> colors = new ArrayList<>();
        for (BarDataSet set : mData.getDataSets()) {
            colors.add(set.getColor());
        }
        return colors;
    }

    @Override
    protected List<? extends Entry> allEntries() {
        List<Entry> entries = new ArrayList<>();
        for (BarDataSet set : mData.getDataSets()) {
            entries.addAll(set.getEntries());
        }
        return entries;
    }

    @Override
    protected void drawEntries(Canvas canvas) {
        float halfWidth = mData.getBarWidth() / 2;
        for (BarDataSet set : mData.getDataSets()) {
            for (BarEntry entry : set.getEntries()) {
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(set.getColor());
                canvas.drawRect(toX(entry.getX() - halfWidth), toY(entry.getY()),
                        toX(entry.getX() + halfWidth), toY(0), mPaint);
                drawValue(canvas, entry.getY(), toX(entry.getX()), toY(entry.getY()) - 2 * mDensity);
            }
        }
    }
}
