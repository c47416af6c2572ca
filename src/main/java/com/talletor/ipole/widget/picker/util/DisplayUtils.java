/*
 * Converts dp to whole pixels, rounded, using the screen density.
 */
package com.talletor.ipole.widget.picker.util;

import android.content.Context;

public class DisplayUtils {

    public static int dp2px(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
