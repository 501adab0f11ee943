// Stand-in for MPAndroidChart (not served here): the text a chart draws in its lower right corner.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class Description {
    private String text = "";
    private int textColor = Color.BLACK;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int color) {
        textColor = color;
    }
}
