/*
 * Shows one full preview page, drawing its bitmap through the filter recorded in its bean.
 */
package com.talletor.lib.imagepicker.ui.preview;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.talletor.lib.imagepicker.R;
import com.talletor.lib.imagepicker.core.FilterEngine;
import com.talletor.lib.imagepicker.gpuimage.GPUImageView;
import com.talletor.lib.imagepicker.gpuimage.filter.GPUImageFilter;
import com.talletor.lib.imagepicker.ui.PreviewDisplayBean;

public class FilterPreviewViewHolder extends RecyclerView.ViewHolder {
    private GPUImageView mPreviewImageView;

    public FilterPreviewViewHolder(View itemView) {
        super(itemView);
        mPreviewImageView = itemView.findViewById(R.id.filter_image_view);
    }

    public void bind(PreviewDisplayBean previewBean) {
        mPreviewImageView.setBitmap(previewBean.bitmap, false);
        apply(previewBean.itemBean.filterId);
    }

    /**
     * When FilterEngine returns null the view's current filter is kept, so apply only ever
     * replaces a filter and never clears one.
     */
    public void apply(String filterName) {
        GPUImageFilter filter = FilterEngine.getInstance()
                .getFilter(filterName);
        if (filter != null) {
            mPreviewImageView.setFilter(filter);
        }
    }
}
