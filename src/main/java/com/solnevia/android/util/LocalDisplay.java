/*
 * Converts dp to whole pixels with the density saved by init, or 1 before then; for example 16 dp
 * at density 2.625 gives 42.5, which the cast cuts to 42.
 */
package com.solnevia.android.util;

import android.content.Context;

public class LocalDisplay {
    private static float sDensity = 1f;

    /**
     * Captures the screen density; called once at start.
     */
    public static void init(Context context) {
        sDensity = context.getResources().getDisplayMetrics().density;
    }

    public static int dp2px(float dp) {
        return (int) (dp * sDensity + 0.5f);
    }
}
