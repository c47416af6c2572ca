/*
 * Makes the status bar translucent and adds a full-width band of the status bar's height at the
 * top of the decor view. The band stays hidden until setTintEnabled(true), and its background, set
 * through setTintColor, is what shows behind the bar.
 */
package com.talletor.ipole.widget.picker.view;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Paints a coloured band behind a translucent status bar (Android 4.4, where the window cannot
 * colour it itself).
 */
public class SystemBarTintManager {
    private final View tintView;

    public SystemBarTintManager(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Height comes from the platform dimen status_bar_height. When that resource is not found
        // the band gets height 0 and shows nothing.
        int height = id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
        tintView = new View(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        params.gravity = Gravity.TOP;
        tintView.setLayoutParams(params);
        tintView.setVisibility(View.GONE);
        // Added last to the decor view, so it is drawn over the content at the top.
        decor.addView(tintView);
    }

    public void setTintEnabled(boolean enabled) {
        tintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setTintColor(int color) {
        tintView.setBackgroundColor(color);
    }
}
