/*
 * Feeds the paged preview with one PreviewDisplayBean per image and keeps the filter chosen for
 * each one inside that bean, so rebinding a page or returning to it shows the same filter.
 */
package com.talletor.lib.imagepicker.ui.preview;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.talletor.lib.imagepicker.R;
import com.talletor.lib.imagepicker.ui.PreviewDisplayBean;

import java.util.ArrayList;
import java.util.List;

public class FilterPreviewAdapter extends RecyclerView.Adapter<FilterPreviewViewHolder> {
    private List<PreviewDisplayBean> mPreviewList = new ArrayList<>();

    /**
     * The old list is emptied, and then a copy of the caller's list is kept. Reads through
     * getDataList see that copy; the items themselves are shared with the caller.
     */
    public void setBitmapData(List<PreviewDisplayBean> dataList) {
        mPreviewList.clear();
        mPreviewList = new ArrayList<>(dataList);
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list, not a copy, so changes made through it reach what
     * onBindViewHolder reads.
     */
    public List<PreviewDisplayBean> getDataList() {
        return mPreviewList;
    }

    /**
     * Writes into the shared bean, so the caller's item sees the new id too; an empty or null id
     * is ignored, and an out-of-range position throws from List.get.
     */
    public void recordFilter(int adapterPos, String filterId) {
        if (TextUtils.isEmpty(filterId)) {
            return;
        }
        PreviewDisplayBean bitmapBean = mPreviewList.get(adapterPos);
        if (!filterId.equals(bitmapBean.itemBean.filterId)) {
            bitmapBean.itemBean.filterId = filterId;
        }
    }

    @Override
    public FilterPreviewViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        return new FilterPreviewViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                R.layout.wd_filter_preview_item, parent, false));
    }

    @Override
    public void onBindViewHolder(FilterPreviewViewHolder holder, int position) {
        holder.bind(mPreviewList.get(position));
    }

    @Override
    public int getItemCount() {
        return mPreviewList.size();
    }

}
