/*
 * Converts sizes using the display metrics of the context's resources.
 */
package com.example.bill_hu.xpower.utility;

import android.content.Context;

public class DensityUtils {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * At xhdpi, where density is 2.0, 48 dp gives 96 px.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
