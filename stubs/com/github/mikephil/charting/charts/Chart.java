/*
 * Keeps the chart data and draws a legend row and then the subclass's data below it, or a grey
 * notice when no data is set.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;

import java.util.List;

/**
 * Stand-in for MPAndroidChart's chart view (the library is not served by any registry here). It
 * keeps the data it is given and draws it with the legend above; touch, highlight and animation
 * settings only style the real library's charts and do nothing here.
 */
public abstract class Chart<T extends ChartData<?>> extends View {

    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final float mDensity;
    /**
     * Kept but never drawn here, while MPAndroidChart draws the description text on the chart when
     * it is enabled.
     */
    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    protected T mData;

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setData(T data) {
        mData = data;
        invalidate();
    }

    public T getData() {
        return mData;
    }

    /**
     * Ignored here; this view handles no gestures, unlike MPAndroidChart's charts.
     */
    public void setTouchEnabled(boolean enabled) {
    }

    public void setDragDecelerationFrictionCoef(float coefficient) {
    }

    public void setExtraOffsets(float left, float top, float right, float bottom) {
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
    }

    public void highlightValues(Entry[] entries) {
    }

    /**
     * Only redraws at once, while MPAndroidChart animates the chart over the given duration.
     */
    public void animateX(int durationMillis) {
        invalidate();
    }

    public void animateY(int durationMillis, Easing.EasingOption option) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setStyle(Paint.Style.FILL);
        if (mData == null) {
            mPaint.setColor(Color.DKGRAY);
            mPaint.setTextSize(14 * mDensity);
            mPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, mPaint);
            return;
        }
        float top = 0;
        if (mLegend.isEnabled()) {
            top = drawLegend(canvas, legendLabels(), legendColors());
        }
        drawData(canvas, top + 8 * mDensity);
    }

    protected abstract List<String> legendLabels();

    protected abstract List<Integer> legendColors();

    /**
     * Draws the chart's data below the given top.
     */
    protected abstract void drawData(Canvas canvas, float top);

    /**
     * One colour square and label per data set, in a row that wraps; returns the height used.
     */
    private float drawLegend(Canvas canvas, List<String> labels, List<Integer> colors) {
        float textSize = mLegend.getTextSize() * mDensity;
        float square = textSize * 0.8f;
        float x = 8 * mDensity;
        float y = 8 * mDensity;
        mPaint.setTextSize(textSize);
        mPaint.setTextAlign(Paint.Align.LEFT);
        for (int i = 0; i < labels.size(); i++) {
            float width = square + 4 * mDensity + mPaint.measureText(labels.get(i)) + 12 * mDensity;
            if (x + width > getWidth() && x > 8 * mDensity) {
                x = 8 * mDensity;
                y += textSize * 1.5f;
            }
            mPaint.setColor(colors.get(i));
            canvas.drawRect(x, y, x + square, y + square, mPaint);
            mPaint.setColor(mLegend.getTextColor());
            canvas.drawText(labels.get(i), x + square + 4 * mDensity, y + square, mPaint);
            x += width;
        }
        return y + textSize * 1.5f;
    }

    /**
     * Writes a value of the data centred at x above y.
     */
    protected void drawValue(Canvas canvas, float value, float x, float y) {
        mPaint.setColor(mData.getValueTextColor());
        mPaint.setTextSize(mData.getValueTextSize() * mDensity);
        mPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(mData.formatValue(value), x, y, mPaint);
    }
}
