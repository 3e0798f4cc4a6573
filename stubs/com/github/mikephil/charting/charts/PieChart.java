/*
 * Draws one slice per entry, sized by its share of the total and starting at the rotation angle,
 * with its value or percentage written at 65% of the radius.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MPAndroidChart's pie chart: a slice per entry in the data set's colours, from the
 * rotation angle, with its value, or its percentage of the whole, written on it. The hole,
 * circles and rotation by touch only style the real library's chart.
 */
public class PieChart extends Chart<PieData> {

    private boolean mUsePercentValues;
    private float mRotationAngle = 270f;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUsePercentValues(boolean usePercentValues) {
        mUsePercentValues = usePercentValues;
    }

    public void setRotationAngle(float angle) {
        mRotationAngle = angle;
    }

    /**
     * Ignored here, so no hole is drawn, while MPAndroidChart draws one by default.
     */
    public void setDrawHoleEnabled(boolean enabled) {
    }

    public void setTransparentCircleColor(int color) {
    }

    public void setTransparentCircleAlpha(int alpha) {
    }

    public void setHoleRadius(float percent) {
    }

    public void setTransparentCircleRadius(float percent) {
    }

    public void setDrawCenterText(boolean draw) {
    }

    /**
     * Ignored here; MPAndroidChart lets the user rotate the pie by touch when this is enabled.
     */
    public void setRotationEnabled(boolean enabled) {
    }

    private PieDataSet dataSet() {
        return mData.getDataSets().get(0);
    }

    @Override
    protected List<String> legendLabels() {
        List<String> labels = new ArrayList<>();
        labels.add(dataSet().getLabel());
        return labels;
    }

    @Override
    protected List<Integer> legendColors() {
        List<Integer> colors = new ArrayList<>();
        colors.add(dataSet().getColor());
        return colors;
    }

    @Override
    protected void drawData(Canvas canvas, float top) {
        float total = 0;
        for (PieEntry entry : dataSet().getEntries()) {
            total += entry.getValue();
        }
        float radius = Math.min(getWidth(), getHeight() - top) / 2 - 8 * mDensity;
        float centerX = getWidth() / 2f;
        float centerY = top + (getHeight() - top) / 2;
        RectF oval = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        float angle = mRotationAngle;
        List<PieEntry> entries = dataSet().getEntries();
        for (int i = 0; i < entries.size() && total > 0; i++) {
            float value = entries.get(i).getValue();
            float sweep = value / total * 360;
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(dataSet().getColor(i));
            canvas.drawArc(oval, angle, sweep, true, mPaint);
            double middle = Math.toRadians(angle + sweep / 2);
            drawValue(canvas, mUsePercentValues ? value / total * 100 : value,
                    centerX + (float) Math.cos(middle) * radius * 0.65f,
                    centerY + (float) Math.sin(middle) * radius * 0.65f);
            angle += sweep;
        }
    }
}
