// Stand-in for MPAndroidChart (not served here): where and how a chart lists its slice labels.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class Legend {
    public enum LegendOrientation { HORIZONTAL, VERTICAL }

    public enum LegendVerticalAlignment { TOP, CENTER, BOTTOM }

    private LegendOrientation orientation = LegendOrientation.HORIZONTAL;
    private LegendVerticalAlignment verticalAlignment = LegendVerticalAlignment.BOTTOM;
    private boolean drawInside;
    private int textColor = Color.BLACK;
    private float yOffset = 3f;

    public LegendOrientation getOrientation() {
        return orientation;
    }

    public void setOrientation(LegendOrientation orientation) {
        this.orientation = orientation;
    }

    public LegendVerticalAlignment getVerticalAlignment() {
        return verticalAlignment;
    }

    public void setVerticalAlignment(LegendVerticalAlignment alignment) {
        verticalAlignment = alignment;
    }

    /** Held only: the chart keeps room for its legend either way. */
    public void setDrawInside(boolean inside) {
        drawInside = inside;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    /**
     * Returns the dp value as set; MPAndroidChart converts it to pixels in setYOffset and returns
     * pixels here.
     */
    public float getYOffset() {
        return yOffset;
    }

    /** Distance in dp between the legend and the chart's top or bottom edge. */
    public void setYOffset(float dp) {
        yOffset = dp;
    }
}
