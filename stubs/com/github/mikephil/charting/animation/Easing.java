package com.github.mikephil.charting.animation;

/**
 * Stand-in for MPAndroidChart's easing options (the chart library is not served by any registry
 * here). The stand-in charts do not animate.
 */
public class Easing {

    public enum EasingOption {
        EaseInOutQuad
    }
}
