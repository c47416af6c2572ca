/*
 * Binds filter ids to preview rows that all show the same base bitmap, each through its own
 * filter. It holds the bitmap and selected position for rows to read when they attach. On a tap it
 * reports the choice to the indicator controller and, if the row's context implements
 * EffectSelectListener, to that listener too.
 */
package com.talletor.lib.imagepicker.ui.effect;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talletor.lib.imagepicker.R;

import java.util.ArrayList;
import java.util.List;

public class FilterEffectChooseAdapter extends RecyclerView.Adapter<FilterEffectViewHolder> {
    private List<String> mFilterInfoList = new ArrayList<>();
    private Bitmap mBaseBitmap;
    private IndicatorController mIndicateController;
    private int mSelectedPos;

    public void setBaseBitmap(Bitmap baseBitmap) {
        mBaseBitmap = baseBitmap;
    }

    public Bitmap getBitmap(){
        return mBaseBitmap;
    }

    public int getCurrentPos(){
        return mSelectedPos;
    }

    /**
     * Only stores the index; rows are not rebound, so their selected state changes through
     * updateBitmap or on attach.
     */
    public void setSelectedPos(int pos){
        mSelectedPos = pos;
    }

    public void setFilterInfoList(List<String> filterList) {
        mFilterInfoList.clear();
        mFilterInfoList.addAll(filterList);
        notifyDataSetChanged();
    }

    public void setIndicateController(IndicatorController indicator){
        mIndicateController = indicator;
    }

    @Override
    public FilterEffectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FilterEffectViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.wd_filter_effect_item_view, parent, false));
    }

    @Override
    public void onBindViewHolder(FilterEffectViewHolder holder, int position) {
        final String effectId = mFilterInfoList.get(position);
        holder.bind(mBaseBitmap, effectId);
        // The controller is set by setFilterList; the tap passes the stored bitmap, which is
        // already within the size limit, so setBaseBitmap does not shrink it again.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIndicateController.updateIndicator(mBaseBitmap, effectId);
                if(v.getContext() instanceof EffectIndicatorView.EffectSelectListener){
                    ((EffectIndicatorView.EffectSelectListener)v.getContext()).selectEffect(effectId);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mFilterInfoList.size();
    }
}
