/*
 * Shows a horizontal strip of filter previews for one image and marks the chosen filter.
 * setFilterList fills the adapter and registers this view as its IndicatorController, and it must
 * run before updateIndicator, which reads the same list. Each update shrinks the image through
 * setBaseBitmap and stores it and the selected position in the adapter. It then repaints the rows
 * now attached and scrolls to the selection, while rows attached later read the adapter's state
 * themselves.
 */
package com.talletor.lib.imagepicker.ui.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.talletor.lib.imagepicker.R;

import java.util.List;

public class EffectIndicatorView extends FrameLayout implements IndicatorController {

    private RecyclerView mEffectListView;
    private FilterEffectChooseAdapter mEffectAdapter;
    private List<String> mFilterList;

    public interface EffectSelectListener {
        void selectEffect(String filter);
    }

    public EffectIndicatorView(Context context) {
        super(context);
        initView();
    }

    public EffectIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public EffectIndicatorView(Context context, AttributeSet attrs,
                               int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * The adapter copies the list, but this field keeps the caller's list for the index lookups in
     * updateIndicator.
     */
    public void setFilterList(List<String> filterList){
        mFilterList = filterList;
        mEffectAdapter.setFilterInfoList(mFilterList);
        mEffectAdapter.setIndicateController(this);
    }

    @Override
    public void updateIndicator(Bitmap bitmap, String filterId) {
        setBaseBitmap(bitmap);
        // Falls back to the first entry when the id is empty or not in the list, so a page with no
        // filter highlights position 0.
        int position = 0;
        if(!TextUtils.isEmpty(filterId) && mFilterList.indexOf(filterId) != -1){
            position = mFilterList.indexOf(filterId);
        }
        mEffectAdapter.setSelectedPos(position);
        // Only rows currently laid out are children; they get the bitmap as passed here, while
        // rows attached afterwards take the adapter's stored copy when they attach.
        for(int index = mEffectListView.getChildCount() - 1; index >= 0; index --){
            View optionItem = mEffectListView.getChildAt(index);
            RecyclerView.ViewHolder viewHolder = mEffectListView.getChildViewHolder(optionItem);
            if(viewHolder instanceof FilterEffectViewHolder){
                ((FilterEffectViewHolder)viewHolder).updateBitmap(bitmap, position);
            }
        }
        mEffectListView.smoothScrollToPosition(position);
    }

    /**
     * Fits the thumbnail source inside a square of the wd_filter_space_50 size, keeping the aspect
     * ratio: if that size were 100 px, a 400x200 bitmap gives scaleX 4, scaleY 2, factor 4, and a
     * 100x50 copy; smaller bitmaps are stored unchanged.
     */
    public void setBaseBitmap(Bitmap bitmap){
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float maxSize = getContext().getResources().getDimensionPixelSize(R.dimen.wd_filter_space_50);
        if(Math.max(width, height) > maxSize){
            float scaleX = width/maxSize;
            float scaleY = height/maxSize;
            float scaleFactor = Math.max(scaleX, scaleY);
            Bitmap scaledBitmap = Bitmap.createBitmap(Math.round(width / scaleFactor),
                    Math.round(height / scaleFactor),
                    Bitmap.Config.ARGB_8888);
            Matrix matrix = new Matrix();
            float scale = 1 / scaleFactor;
            matrix.postScale(scale, scale);

            Canvas canvas = new Canvas(scaledBitmap);
            canvas.drawBitmap(bitmap, matrix, null);
            bitmap = scaledBitmap;
        }
        mEffectAdapter.setBaseBitmap(bitmap);
    }

    private void initView() {
        inflate(getContext(), R.layout.wd_filter_effect_indicator, this);
        mEffectListView = findViewById(R.id.filter_choose_list);
        mEffectListView.setLayoutManager(new LinearLayoutManager(getContext(),
                LinearLayoutManager.HORIZONTAL, false));
        mEffectAdapter = new FilterEffectChooseAdapter();
        mEffectListView.setAdapter(mEffectAdapter);
        mEffectAdapter.setSelectedPos(0);
    }
}
