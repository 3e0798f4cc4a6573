package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * Stand-in for MPAndroidChart's line data set: a line in its colour through circles in the
 * circle colour. Widths, fill and highlight only style it.
 */
public class LineDataSet extends DataSet<Entry> implements ILineDataSet {

    private int mCircleColor;

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
        mCircleColor = getColor();
    }

    public void setCircleColor(int color) {
        mCircleColor = color;
    }

    @Override
    public int getCircleColor() {
        return mCircleColor;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
    }

    public void setLineWidth(float width) {
    }

    public void setCircleRadius(float radius) {
    }

    public void setFillAlpha(int alpha) {
    }

    public void setFillColor(int color) {
    }

    public void setHighLightColor(int color) {
    }

    public void setDrawCircleHole(boolean draw) {
    }
}
