package com.github.mikephil.charting.formatter;

import java.text.DecimalFormat;

/**
 * Stand-in for MPAndroidChart's large value formatter: 950, 1.2k, 3.4m, 5b.
 */
public class LargeValueFormatter implements IValueFormatter {

    private static final String[] SUFFIXES = {"", "k", "m", "b", "t"};
    private final DecimalFormat mFormat = new DecimalFormat("###.#");

    @Override
    public String getFormattedValue(float value) {
        // The library, unlike this stub, caps labels at five characters.
        int index = 0;
        while (Math.abs(value) >= 1000 && index < SUFFIXES.length - 1) {
            value /= 1000;
            index++;
        }
        return mFormat.format(value) + SUFFIXES[index];
    }
}
