package com.github.mikephil.charting.data;

/**
 * Stand-in for MPAndroidChart's entry (the library is not served by any registry here): a value
 * y at position x.
 */
public class Entry {

    private float mX;
    private final float mY;

    public Entry(float x, float y) {
        mX = x;
        mY = y;
    }

    public float getX() {
        return mX;
    }

    public void setX(float x) {
        mX = x;
    }

    public float getY() {
        return mY;
    }
}
