package com.talletor.lib.imagepicker.ui;

import android.graphics.Bitmap;

import com.talletor.lib.imagepicker.core.FilterItemBean;

/**
 * One page of the filter screen: the image as shown and the item it stands for.
 */
public class PreviewDisplayBean {
    public Bitmap bitmap;
    public FilterItemBean itemBean;

    public PreviewDisplayBean(Bitmap bitmap, FilterItemBean itemBean) {
        this.bitmap = bitmap;
        this.itemBean = itemBean;
    }
}
