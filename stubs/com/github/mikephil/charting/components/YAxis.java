package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's y axis: spaceTop keeps that percentage of the range free above
 * the highest value.
 */
public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT
    }

    private float mSpaceTop = 10f;

    public void setSpaceTop(float percent) {
        mSpaceTop = percent;
    }

    public float getSpaceTop() {
        return mSpaceTop;
    }

    public void setDrawZeroLine(boolean draw) {
    }
}
