package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's x axis. Centred labels stand half a step to the right of the
 * value they name, in the middle of a group of bars.
 */
public class XAxis extends AxisBase {

    private boolean mCenterAxisLabels;

    public void setCenterAxisLabels(boolean center) {
        mCenterAxisLabels = center;
    }

    public boolean isCenterAxisLabelsEnabled() {
        return mCenterAxisLabels;
    }

    public void setDrawAxisLine(boolean draw) {
    }
}
