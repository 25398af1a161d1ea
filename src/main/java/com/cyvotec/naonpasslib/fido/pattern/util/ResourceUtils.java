/*
 * Thin static wrappers that read a color or a dimension from the app resources; the private
 * constructor throws, so the class is never instantiated.
 */
package com.cyvotec.naonpasslib.fido.pattern.util;

import android.content.Context;

import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;
import androidx.core.content.ContextCompat;

public class ResourceUtils {

    private ResourceUtils() {
        throw new AssertionError("You can not instantiate this class. Use its static utility methods instead");
    }

    public static int getColor(Context context, @ColorRes int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    /**
     * Resources.getDimension scales the dimen to pixels for the current display and returns a
     * float without rounding.
     */
    public static float getDimensionInPx(Context context, @DimenRes int dimenRes) {
        return context.getResources().getDimension(dimenRes);
    }
}
