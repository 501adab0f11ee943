// Stand-in for MPAndroidChart (not served here): ready-made slice colour sets.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class ColorTemplate {
    public static final int[] MATERIAL_COLORS = {
            Color.rgb(38, 166, 154), Color.rgb(255, 183, 77), Color.rgb(229, 115, 115),
            Color.rgb(100, 181, 246)
    };
}
