/*
 * Connects the paged image preview with the filter indicator. When the page changes, it sends that
 * page's bitmap and recorded filter id to the indicator. applyFilterById records a chosen filter
 * for the current page in the adapter's data and redraws that page if its holder is laid out.
 */
package com.talletor.lib.imagepicker.ui.preview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.talletor.lib.imagepicker.ui.PreviewDisplayBean;
import com.talletor.lib.imagepicker.ui.effect.IndicatorController;
import com.talletor.lib.imagepicker.ui.widget.PageRecyclerView;

public class PreviewPageRecyclerView extends PageRecyclerView {
    private IndicatorController mIndicatorController;

    public PreviewPageRecyclerView(Context context) {
        super(context);
    }

    public PreviewPageRecyclerView(Context context,
                                   AttributeSet attrs) {
        super(context, attrs);
    }

    public PreviewPageRecyclerView(Context context,
                                   AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Each call passes a new listener to addPageChangeListener; the listener reads the controller
     * field, so it uses whichever controller was set last.
     */
    public void setIndicator(IndicatorController indicatorController){
        mIndicatorController = indicatorController;
        addPageChangeListener(new PageChangeListener() {
            @Override
            public void onPageChanged(int position) {
                PreviewDisplayBean bitmapData = getBitmapDataByPosition(position);
                if(bitmapData == null){
                    return;
                }
                mIndicatorController.updateIndicator(bitmapData.bitmap,bitmapData.itemBean.filterId);
            }
        });
    }

    public PreviewDisplayBean getBitmapDataByPosition(int position) {
        // Returns null when the adapter is of another type or the position is at or beyond the
        // item count.
        if (getAdapter() instanceof FilterPreviewAdapter
                && position < getAdapter().getItemCount()) {
            return ((FilterPreviewAdapter) getAdapter()).getDataList().get(position);
        }
        return null;
    }

    public void applyFilterById(String filterId) {
        int currentPosition = getCurrentPosition();
        if(currentPosition == -1){
            return;
        }
        if (getAdapter() instanceof FilterPreviewAdapter) {
            ((FilterPreviewAdapter) getAdapter()).recordFilter(currentPosition, filterId);
            // The id is recorded first, so a page not currently laid out still gets the filter
            // when it is next bound.
            RecyclerView.ViewHolder viewHolder = findViewHolderForAdapterPosition(
                    currentPosition);
            if (viewHolder instanceof FilterPreviewViewHolder) {
                ((FilterPreviewViewHolder) viewHolder).apply(filterId);
            }
        }
    }
}
