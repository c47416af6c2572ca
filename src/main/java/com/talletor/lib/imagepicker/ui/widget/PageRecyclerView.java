/*
 * A horizontal RecyclerView whose PagerSnapHelper makes scrolling settle on one page, and which
 * reports that page once scrolling stops. When the scroll state turns idle, the snap helper names
 * the snapped child, that child is mapped to its adapter position, and every listener is called.
 * This happens only when the position differs from lastPosition, the last one reported.
 */
package com.talletor.lib.imagepicker.ui.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal list that settles on one whole page at a time and reports the page it settles
 * on when that page changes.
 */
public class PageRecyclerView extends RecyclerView {

    public interface PageChangeListener {
        void onPageChanged(int position);
    }

    /**
     * This one helper both makes flings land on a single page and, through findSnapView, tells
     * which page is current.
     */
    private final PagerSnapHelper snapHelper = new PagerSnapHelper();
    private final List<PageChangeListener> listeners = new ArrayList<>();
    /**
     * Starts at -1, so the first page settled on is reported. A -1 from getCurrentPosition is
     * never stored here.
     */
    private int lastPosition = -1;

    public PageRecyclerView(Context context) {
        this(context, null);
    }

    public PageRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        snapHelper.attachToRecyclerView(this);
    }

    /**
     * Listeners are called in the order they were added. One added twice is called twice, and
     * there is no way to remove one.
     */
    public void addPageChangeListener(PageChangeListener listener) {
        listeners.add(listener);
    }

    /** The adapter position of the page in view, or -1 when there is none. */
    public int getCurrentPosition() {
        // Without a layout manager, or when no child is laid out to snap to, there is no page and
        // the result is -1.
        View page = getLayoutManager() == null ? null : snapHelper.findSnapView(getLayoutManager());
        return page == null ? -1 : getChildAdapterPosition(page);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        // Only rest counts, so a fling across several pages gives one call, for the page it stops
        // on. For example, a swipe from page 0 to page 1 reports 1. A drag on page 1 that springs
        // back to page 1 reports nothing.
        if (state == SCROLL_STATE_IDLE) {
            int position = getCurrentPosition();
            if (position != -1 && position != lastPosition) {
                lastPosition = position;
                for (PageChangeListener listener : listeners) {
                    listener.onPageChanged(position);
                }
            }
        }
    }
}
