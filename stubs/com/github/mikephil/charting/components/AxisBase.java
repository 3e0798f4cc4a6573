package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

/**
 * Stand-in for MPAndroidChart's axis: its range when set, the step between labels and the
 * formatter that writes them. Grid lines only style it.
 */
public class AxisBase extends ComponentBase {

    private IAxisValueFormatter mValueFormatter;
    private float mGranularity = 1f;
    private Float mAxisMinimum;
    private Float mAxisMaximum;

    public void setValueFormatter(IAxisValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    /**
     * The label of a value: the formatter's text, or the value itself.
     */
    public String getFormattedLabel(float value) {
        if (mValueFormatter != null) {
            return mValueFormatter.getFormattedValue(value, this);
        }
        return value == (int) value ? String.valueOf((int) value) : String.valueOf(value);
    }

    public void setGranularity(float granularity) {
        mGranularity = granularity;
    }

    public float getGranularity() {
        return mGranularity;
    }

    public void setGranularityEnabled(boolean enabled) {
    }

    public void setAxisMinimum(float minimum) {
        mAxisMinimum = minimum;
    }

    public Float getAxisMinimum() {
        return mAxisMinimum;
    }

    public void setAxisMaximum(float maximum) {
        mAxisMaximum = maximum;
    }

    public Float getAxisMaximum() {
        return mAxisMaximum;
    }

    public void setDrawGridLines(boolean draw) {
    }
}
