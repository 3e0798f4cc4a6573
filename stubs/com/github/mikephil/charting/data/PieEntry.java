package com.github.mikephil.charting.data;

/**
 * Stand-in for MPAndroidChart's pie entry: a slice's value, with data of the caller's.
 */
public class PieEntry extends Entry {

    public PieEntry(float value, Object data) {
        super(0, value);
    }

    public float getValue() {
        return getY();
    }
}
