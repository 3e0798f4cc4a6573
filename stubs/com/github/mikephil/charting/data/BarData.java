package com.github.mikephil.charting.data;

import java.util.Arrays;

/**
 * Stand-in for MPAndroidChart's bar data. Grouping places the n-th entries of all sets side by
 * side, one group per x step of the group width.
 */
public class BarData extends ChartData<BarDataSet> {

    private float mBarWidth = 0.85f;

    public BarData(BarDataSet... dataSets) {
        super(Arrays.asList(dataSets));
    }

    public void setBarWidth(float barWidth) {
        mBarWidth = barWidth;
    }

    public float getBarWidth() {
        return mBarWidth;
    }

    /**
     * The width of one group: each set's bar and bar space, and the group space.
     */
    public float getGroupWidth(float groupSpace, float barSpace) {
        return getDataSets().size() * (mBarWidth + barSpace) + groupSpace;
    }

    /**
     * Moves every entry's x to the centre of its bar in its group, groups starting at fromX.
     */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        float groupWidth = getGroupWidth(groupSpace, barSpace);
        for (int set = 0; set < getDataSets().size(); set++) {
            int index = 0;
            for (BarEntry entry : getDataSets().get(set).getEntries()) {
                entry.setX(fromX + index * groupWidth + groupSpace / 2
                        + set * (mBarWidth + barSpace) + barSpace / 2 + mBarWidth / 2);
                index++;
            }
        }
    }
}
