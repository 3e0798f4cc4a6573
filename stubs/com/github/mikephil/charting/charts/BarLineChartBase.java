/*
 * Works out axis ranges from the entries, draws the left axis and x axis labels, and then hands
 * the entries to the subclass to draw.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;

import java.util.List;

/**
 * Stand-in for MPAndroidChart's charts with axes: draws the left axis' labels, the x axis'
 * labels from their formatters, and the data in between. Zoom, drag and grid settings only style
 * the real library's charts.
 */
public abstract class BarLineChartBase<T extends ChartData<?>> extends Chart<T> {

    private static final int Y_LABELS = 5;

    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    /**
     * Kept but never drawn here, unlike MPAndroidChart, which draws the right axis by default.
     */
    private final YAxis mAxisRight = new YAxis();
    protected final RectF mContent = new RectF();
    private float mXMin, mXMax, mYMin, mYMax;

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    /**
     * The drag, scale, grid-background and pinch-zoom settings are ignored here, while
     * MPAndroidChart uses them for touch gestures and styling.
     */
    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setDrawGridBackground(boolean draw) {
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    /**
     * The entries of all data sets, whose x and y set the ranges when the axes set none.
     */
    protected abstract List<? extends Entry> allEntries();

    @Override
    protected void drawData(Canvas canvas, float top) {
        List<? extends Entry> entries = allEntries();
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMax = 0;
        for (Entry entry : entries) {
            xMin = Math.min(xMin, entry.getX());
            xMax = Math.max(xMax, entry.getX());
            yMax = Math.max(yMax, entry.getY());
        }
        mXMin = mXAxis.getAxisMinimum() != null ? mXAxis.getAxisMinimum() : xMin - 0.5f;
        mXMax = mXAxis.getAxisMaximum() != null ? mXAxis.getAxisMaximum() : xMax + 0.5f;
        if (entries.isEmpty() || mXMax <= mXMin) {
            mXMin = -0.5f;
            mXMax = 0.5f;
        }
        mYMin = mAxisLeft.getAxisMinimum() != null ? mAxisLeft.getAxisMinimum() : 0;
        mYMax = yMax + (yMax - mYMin) * mAxisLeft.getSpaceTop() / 100;
        if (mYMax <= mYMin) {
            mYMax = mYMin + Y_LABELS;
        }

        float textSize = mAxisLeft.getTextSize() * mDensity;
        mPaint.setTextSize(textSize);
        mContent.set(mPaint.measureText(mAxisLeft.getFormattedLabel(mYMax)) + 12 * mDensity, top + textSize,
                getWidth() - 12 * mDensity, getHeight() - 2.5f * textSize);

        mPaint.setColor(mAxisLeft.getTextColor());
        mPaint.setTextAlign(Paint.Align.RIGHT);
        float step = Math.max(mAxisLeft.getGranularity(), (mYMax - mYMin) / Y_LABELS);
        for (float value = mYMin; value <= mYMax; value += step) {
            canvas.drawText(mAxisLeft.getFormattedLabel(value), mContent.left - 4 * mDensity, toY(value) + textSize / 3, mPaint);
        }
        canvas.drawLine(mContent.left, mContent.bottom, mContent.right, mContent.bottom, mPaint);

        mPaint.setColor(mXAxis.getTextColor());
        mPaint.setTextAlign(Paint.Align.CENTER);
        float granularity = mXAxis.getGranularity();
        float offset = mXAxis.isCenterAxisLabelsEnabled() ? granularity / 2 : 0;
        for (float value = (float) Math.ceil(mXMin / granularity) * granularity; value + offset <= mXMax; value += granularity) {
            canvas.drawText(mXAxis.getFormattedLabel(value), toX(value + offset), mContent.bottom + 1.5f * textSize, mPaint);
        }
        drawEntries(canvas);
    }

    protected abstract void drawEntries(Canvas canvas);

    protected float toX(float x) {
        return mContent.left + (x - mXMin) / (mXMax - mXMin) * mContent.width();
    }

    protected float toY(float y) {
        return mContent.bottom - (y - mYMin) / (mYMax - mYMin) * mContent.height();
    }
}
