/*
 * Callback that refreshes an effect indicator for a bitmap and filter id.
 */
package com.talletor.lib.imagepicker.ui.effect;

import android.graphics.Bitmap;

public interface IndicatorController {
    void updateIndicator(Bitmap bitmap, String filterId);
}
