package com.github.mikephil.charting.formatter;

/**
 * Stand-in for MPAndroidChart's formatter of the values written on bars, points and slices.
 */
public interface IValueFormatter {
    String getFormattedValue(float value);
}
