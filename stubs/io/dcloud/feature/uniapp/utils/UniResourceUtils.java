// Stand-in for the uni-app runtime's resource helper (the host program, which no registry serves).
package io.dcloud.feature.uniapp.utils;

import android.graphics.Color;

public class UniResourceUtils {
    /** A colour string such as #rrggbb or #aarrggbb as a colour; null, empty or unparsable gives defaultColor. */
    public static int getColor(String color, int defaultColor) {
        if (color == null || color.isEmpty()) {
            return defaultColor;
        }
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return defaultColor;
        }
    }
}
