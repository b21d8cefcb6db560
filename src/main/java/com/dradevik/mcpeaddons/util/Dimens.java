/*
 * Converts dp to pixels with the system display density, and draws random yes/no outcomes from one
 * shared Random.
 */
package com.dradevik.mcpeaddons.util;

import android.content.res.Resources;

import java.util.Random;

public class Dimens {

    private static final Random random = new Random();

    public static int dp(int dp) {
        // Example: density 1.5 and dp 3 give 4.5, which rounds to 5 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * True with the given probability: 0 never, 1 always.
     */
    public static boolean chance(double ratio) {
        return random.nextDouble() < ratio;
    }
}
