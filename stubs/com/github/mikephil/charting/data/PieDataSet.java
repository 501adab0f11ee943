// Stand-in for MPAndroidChart (not served here): the slices of a pie and how they are drawn.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PieDataSet {
    private final List<PieEntry> entries;
    private final String label;
    private List<Integer> colors = Collections.singletonList(Color.GRAY);
    private float sliceSpace;
    private int valueTextColor = Color.BLACK;
    private float valueTextSize = 13f;
    private ValueFormatter valueFormatter;

    public PieDataSet(List<PieEntry> entries, String label) {
        this.entries = new ArrayList<>(entries);
        this.label = label;
    }

    public List<PieEntry> getEntries() {
        return entries;
    }

    public String getLabel() {
        return label;
    }

    /** The colour of the entry at index; the colours repeat when there are fewer of them. */
    public int getColor(int index) {
        return colors.get(index % colors.size());
    }

    public void setColors(List<Integer> colors) {
        // An empty list is ignored here, so the colours in use stay; MPAndroidChart takes the list
        // as it is, without a copy.
        if (!colors.isEmpty()) this.colors = new ArrayList<>(colors);
    }

    public float getSliceSpace() {
        return sliceSpace;
    }

    public void setSliceSpace(float dp) {
        sliceSpace = dp;
    }

    public int getValueTextColor() {
        return valueTextColor;
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    public void setValueTextSize(float dp) {
        valueTextSize = dp;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter;
    }
}
