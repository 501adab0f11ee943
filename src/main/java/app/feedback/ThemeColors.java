/*
 * Reads one theme attribute through a TypedArray and falls back to light gray when the theme lacks
 * it. The array is recycled after reading.
 */
package app.feedback;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Colors taken from the current theme.
 */
public final class ThemeColors {
    /** Icon tint in night mode: the theme's secondary text color. */
    public static int getDefaultIconTint(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
        int color = a.getColor(0, Color.LTGRAY);
        a.recycle();
        return color;
    }
}
