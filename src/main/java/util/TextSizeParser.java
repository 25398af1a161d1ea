/*
 * Splits a unit suffix off the trimmed, lower-cased text, with "pt" also read and no suffix
 * meaning sp. It converts the number to pixels with TypedValue.applyDimension and divides by the
 * scaled density to get sp.
 */
package util;

import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Reads a text size written in XML ("14sp", "12dip", "12dp", "10px", "14") and gives it in sp,
 * the unit TextView.setTextSize(float) takes.
 */
public class TextSizeParser {
    public static float parseTextSize(String value, DisplayMetrics metrics) {
        String v = value.trim().toLowerCase();
        int unit = TypedValue.COMPLEX_UNIT_SP;
        String number = v;
        if (v.endsWith("sp")) {
            number = v.substring(0, v.length() - 2);
        } else if (v.endsWith("dip")) {
            unit = TypedValue.COMPLEX_UNIT_DIP;
            number = v.substring(0, v.length() - 3);
        } else if (v.endsWith("dp")) {
            unit = TypedValue.COMPLEX_UNIT_DIP;
            number = v.substring(0, v.length() - 2);
        } else if (v.endsWith("px")) {
            unit = TypedValue.COMPLEX_UNIT_PX;
            number = v.substring(0, v.length() - 2);
        } else if (v.endsWith("pt")) {
            unit = TypedValue.COMPLEX_UNIT_PT;
            number = v.substring(0, v.length() - 2);
        }
        // With density and scaled density both 2, "12dp" gives 24 px and so 12 sp, and "10px"
        // gives 5 sp; text that is not a number throws NumberFormatException.
        float px = TypedValue.applyDimension(unit, Float.parseFloat(number), metrics);
        return px / metrics.scaledDensity;
    }
}
