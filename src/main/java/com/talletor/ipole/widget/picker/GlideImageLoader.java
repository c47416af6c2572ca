package com.talletor.ipole.widget.picker;

import android.app.Activity;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

/**
 * Loads picker images (local paths or urls) into views; width or height 0 keeps the image size.
 */
public class GlideImageLoader {

    public void displayImage(Activity activity, String path, ImageView imageView, int width, int height) {
        RequestOptions options = new RequestOptions();
        if (width > 0 && height > 0) {
            options = options.override(width, height).centerCrop();
        }
        Glide.with(activity).load(path).apply(options).into(imageView);
    }
}
