package com.cyvotec.naonpasslib.fido.pattern.util;

import java.util.ArrayList;
import java.util.Random;

public class RandomUtils {

    // The wrapped randomizer.
    private static final Random RANDOM = new Random();

    private RandomUtils() {
        throw new AssertionError(
                "You can not instantiate this class. Use its static utility methods instead");
    }

    /**
     * Returns a random {@code int} number but lower than the {@code upperBound}
     * parameter.
     *
     * @param upperBound Upper bound for the new {@code int} random value.
     * @return A new random {@code int} but always lower than the given value.
     */
    public static int randInt(final int upperBound) {
        if (upperBound <= 0) {
            return 0;
        }
        // Modulo keeps the result in [0, upperBound); e.g. 17 % 5 = 2.
        return randInt() % upperBound;
    }

    public static int randInt() {
        // The bound is the current nanoTime reduced to a positive value no greater than
        // Integer.MAX_VALUE, so it changes with each call.
        return RANDOM.nextInt((int) (Math.abs(System.nanoTime() % Integer.MAX_VALUE) + 1));
    }

    public static int[] randIntArray(final int upperBound) {
        return randIntArray(0, upperBound);
    }

    /**
     * Each value in [lowerBound, upperBound) appears exactly once, in random order; e.g. (2, 5)
     * may give [4, 2, 3].
     */
    public static int[] randIntArray(int lowerBound, int upperBound) {

        if (upperBound <= lowerBound) {
            return new int[0];
        }

        ArrayList<Integer> list = new ArrayList<>();
        for (int i = lowerBound; i < upperBound; ++i) {
            list.add(i);
        }

        int listSize = list.size();
        int[] shuffled = new int[listSize];

        for (int i = 0; i < listSize; ++i) {
            // The drawn value is removed, so it cannot repeat.
            int idx = randInt(list.size());
            shuffled[i] = list.get(idx);
            list.remove(idx);
        }

        return shuffled;
    }
}
