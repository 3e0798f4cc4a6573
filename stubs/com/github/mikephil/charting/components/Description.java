package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's chart description; the stand-in charts draw none.
 */
public class Description extends ComponentBase {
}
