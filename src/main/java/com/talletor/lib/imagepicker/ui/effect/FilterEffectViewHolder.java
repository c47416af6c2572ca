/*
 * Draws one filter preview row. bind sets the row's name, GPU filter and bitmap, and updateBitmap
 * swaps the bitmap and selection state while keeping the filter. An attach listener also reads the
 * bitmap and selected position from the parent's adapter, so a row scrolled back into view matches
 * the latest update even though updateIndicator only reached rows attached at that time.
 */
package com.talletor.lib.imagepicker.ui.effect;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

import com.talletor.lib.imagepicker.R;
import com.talletor.lib.imagepicker.core.FilterEngine;
import com.talletor.lib.imagepicker.gpuimage.GPUImageView;
import com.talletor.lib.imagepicker.gpuimage.filter.GPUImageFilter;

public class FilterEffectViewHolder extends RecyclerView.ViewHolder {

    private GPUImageView mGPUImageView;
    private TextView mFilterName;

    public FilterEffectViewHolder(final View itemView) {
        super(itemView);
        mGPUImageView = itemView.findViewById(R.id.wd_filter_effect_item_preview_image);
        mFilterName = itemView.findViewById(R.id.wd_filter_effect_item_preview_name);
        itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // While the row has no RecyclerView parent, getAdapter returns null and this check
                // fails, so nothing changes.
                if(getAdapter() instanceof FilterEffectChooseAdapter){
                    Bitmap baseBitmap = ((FilterEffectChooseAdapter) getAdapter()).getBitmap();
                    int currentPos = ((FilterEffectChooseAdapter) getAdapter()).getCurrentPos();
                    mGPUImageView.setBitmap(baseBitmap,false);
                    if(getAdapterPosition() == currentPos){
                        v.setSelected(true);
                    }else{
                        v.setSelected(false);
                    }
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {

            }
        });
    }

    void bind(Bitmap baseBitmap, final String filterId) {
        // Name and filter both come from the shared FilterEngine by the same id.
        mFilterName.setText(FilterEngine.getInstance().getRegistry().getName(filterId));
        final GPUImageFilter filter = FilterEngine.getInstance().getFilter(
                filterId);
        mGPUImageView.setFilter(filter);
        mGPUImageView.setBitmap(baseBitmap, false);
    }

    public void updateBitmap(Bitmap bitmap, int pos){
        // getAdapterPosition can be -1 for a row not yet laid out, which never equals a position
        // from updateIndicator, so such a row ends up unselected.
        if(pos == getAdapterPosition()){
            itemView.setSelected(true);
        }else{
            itemView.setSelected(false);
        }
        mGPUImageView.setBitmap(bitmap, false);
    }

    private RecyclerView.Adapter getAdapter() {
        ViewParent viewParent = itemView.getParent();
        if (viewParent instanceof RecyclerView) {
            return ((RecyclerView) viewParent).getAdapter();
        } else {
            return null;
        }
    }
}
