package com.cyvotec.naonpasslib.fido.pattern.util;

import com.cyvotec.naonpasslib.fido.pattern.PatternLockView;

import java.util.List;

public class PatternLockUtils {

    private PatternLockUtils() {
        throw new AssertionError("You can not instantiate this class. Use its static utility methods instead");
    }

    /**
     * Serializes a pattern as the dot numbers in drawing order, each dot numbered
     * row * dotCount + column (e.g. the 3x3 top row is "012").
     */
    public static String patternToString(PatternLockView patternLockView, List<PatternLockView.Dot> pattern) {
        if (pattern == null) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (PatternLockView.Dot dot : pattern) {
            stringBuilder.append(dot.getRow() * patternLockView.getDotCount() + dot.getColumn());
        }
        return stringBuilder.toString();
    }
}
