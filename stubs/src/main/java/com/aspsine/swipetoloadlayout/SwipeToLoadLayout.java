// Stand-in for Aspsine's SwipeToLoadLayout, which no registry serves: a small pull-to-refresh / load-more layout around the children swipe_refresh_header, swipe_target, swipe_load_more_footer.
package com.aspsine.swipetoloadlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * The target fills the layout; the header sits above it and the footer below it, both out of sight
 * until pulled. Pulling the target down while it is at its top shows the header, and letting go
 * once it is fully shown starts a refresh; pulling up at the bottom does the same for load-more.
 * setRefreshing(true) / setLoadingMore(true) start them from code. Only one runs at a time, and a
 * disabled one never starts. Moves are immediate (no animation).
 */
public class SwipeToLoadLayout extends ViewGroup {
    /** Pulled distance per finger distance. */
    private static final float DRAG_RATE = 0.5f;
    /** Distance that starts a refresh / load-more when there is no header / footer view. */
    private static final int DEFAULT_TRIGGER_DP = 64;

    private View headerView;
    private View targetView;
    private View footerView;

    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;

    private boolean refreshEnabled = true;
    private boolean loadMoreEnabled = true;
    private boolean refreshing;
    private boolean loadingMore;

    /** Vertical shift of the content: > 0 shows the header, < 0 shows the footer. */
    private int offset;

    /** 1 while the header is being pulled, -1 while the footer is, 0 otherwise. */
    private int dragDirection;
    private float downY;
    private final int touchSlop;

    public SwipeToLoadLayout(Context context) {
        this(context, null);
    }

    public SwipeToLoadLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeToLoadLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        findChildren();
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        findChildren();
    }

    private void findChildren() {
        headerView = childById("swipe_refresh_header");
        targetView = childById("swipe_target");
        footerView = childById("swipe_load_more_footer");
        if (targetView == null) {
            // No swipe_target id: the first other child is the content.
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child != headerView && child != footerView) {
                    targetView = child;
                    break;
                }
            }
        }
    }

    /** The direct child with the app's id of that name; the layout has no R of its own. */
    private View childById(String name) {
        int id = getResources().getIdentifier(name, "id", getContext().getPackageName());
        if (id == 0) return null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getId() == id) return child;
        }
        return null;
    }

    // ---------------------------------------------------------------- members the app calls

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    public boolean isRefreshEnabled() {
        return refreshEnabled;
    }

    public void setRefreshEnabled(boolean enabled) {
        refreshEnabled = enabled;
    }

    public boolean isLoadMoreEnabled() {
        return loadMoreEnabled;
    }

    public void setLoadMoreEnabled(boolean enabled) {
        loadMoreEnabled = enabled;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public boolean isLoadingMore() {
        return loadingMore;
    }

    /** true starts a refresh (shows the header, calls the OnRefreshListener); false ends it. */
    public void setRefreshing(boolean refreshing) {
        if (refreshing) {
            if (this.refreshing || loadingMore || !refreshEnabled) return;
            this.refreshing = true;
            moveTo(refreshTrigger());
            if (headerView instanceof SwipeRefreshTrigger) ((SwipeRefreshTrigger) headerView).onRefresh();
            if (refreshListener != null) refreshListener.onRefresh();
        } else {
            if (!this.refreshing) return;
            this.refreshing = false;
            if (headerView instanceof SwipeTrigger) ((SwipeTrigger) headerView).onComplete();
            moveTo(0);
        }
    }

    /** true starts a load-more (shows the footer, calls the OnLoadMoreListener); false ends it. */
    public void setLoadingMore(boolean loadingMore) {
        if (loadingMore) {
            if (this.loadingMore || refreshing || !loadMoreEnabled) return;
            this.loadingMore = true;
            moveTo(-loadMoreTrigger());
            if (footerView instanceof SwipeLoadMoreTrigger) ((SwipeLoadMoreTrigger) footerView).onLoadMore();
            if (loadMoreListener != null) loadMoreListener.onLoadMore();
        } else {
            if (!this.loadingMore) return;
            this.loadingMore = false;
            if (footerView instanceof SwipeTrigger) ((SwipeTrigger) footerView).onComplete();
            moveTo(0);
        }
    }

    // ---------------------------------------------------------------- offset

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    private int refreshTrigger() {
        int h = headerView != null ? headerView.getMeasuredHeight() : 0;
        return h > 0 ? h : dp(DEFAULT_TRIGGER_DP);
    }

    private int loadMoreTrigger() {
        int h = footerView != null ? footerView.getMeasuredHeight() : 0;
        return h > 0 ? h : dp(DEFAULT_TRIGGER_DP);
    }

    /** Shifts the content and tells the header / footer how far it is shown. */
    private void moveTo(int newOffset) {
        int old = offset;
        offset = newOffset;
        if (old > 0 || newOffset > 0) notifyMove(headerView, Math.max(newOffset, 0), refreshTrigger());
        if (old < 0 || newOffset < 0) notifyMove(footerView, Math.max(-newOffset, 0), loadMoreTrigger());
        requestLayout();
        invalidate();
    }

    private static void notifyMove(View view, int shown, int trigger) {
        if (!(view instanceof SwipeTrigger)) return;
        SwipeTrigger t = (SwipeTrigger) view;
        t.onMove(shown, shown >= trigger);
        if (shown == 0) t.onReset();
    }

    // ---------------------------------------------------------------- measure / layout

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        int innerW = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int innerH = Math.max(0, height - getPaddingTop() - getPaddingBottom());
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int w = MeasureSpec.makeMeasureSpec(Math.max(0, innerW - lp.leftMargin - lp.rightMargin), MeasureSpec.EXACTLY);
            if (child == targetView) {
                int h = MeasureSpec.makeMeasureSpec(Math.max(0, innerH - lp.topMargin - lp.bottomMargin), MeasureSpec.EXACTLY);
                child.measure(w, h);
            } else {
                child.measure(w, getChildMeasureSpec(MeasureSpec.makeMeasureSpec(innerH, MeasureSpec.AT_MOST), 0, lp.height));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop() + offset;
        int bottom = b - t - getPaddingBottom() + offset;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int cl = left + lp.leftMargin;
            int cw = child.getMeasuredWidth();
            int ch = child.getMeasuredHeight();
            if (child == headerView) {
                child.layout(cl, top - ch, cl + cw, top);
            } else if (child == footerView) {
                child.layout(cl, bottom, cl + cw, bottom + ch);
            } else {
                child.layout(cl, top + lp.topMargin, cl + cw, top + lp.topMargin + ch);
            }
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    // ---------------------------------------------------------------- touch

    /** Which pull the finger movement dy may start: 1 header, -1 footer, 0 none. */
    private int pullFor(float dy) {
        if (refreshing || loadingMore || targetView == null) return 0;
        if (dy > touchSlop && refreshEnabled && !targetView.canScrollVertically(-1)) return 1;
        if (dy < -touchSlop && loadMoreEnabled && !targetView.canScrollVertically(1)) return -1;
        return 0;
    }

    private void startDrag(int direction) {
        dragDirection = direction;
        View view = direction > 0 ? headerView : footerView;
        if (view instanceof SwipeTrigger) ((SwipeTrigger) view).onPrepare();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragDirection = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragDirection == 0) {
                    int direction = pullFor(ev.getY() - downY);
                    if (direction != 0) startDrag(direction);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragDirection = 0;
                break;
        }
        return dragDirection != 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragDirection = 0;
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dy = ev.getY() - downY;
                if (dragDirection == 0) {
                    int direction = pullFor(dy);
                    if (direction == 0) return true;
                    startDrag(direction);
                }
                int pulled = (int) (dy * DRAG_RATE);
                moveTo(dragDirection > 0 ? Math.max(0, pulled) : Math.min(0, pulled));
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragDirection != 0) release(ev.getActionMasked() == MotionEvent.ACTION_UP);
                dragDirection = 0;
                return true;
        }
        return super.onTouchEvent(ev);
    }

    /** End of a pull: far enough starts the refresh / load-more, else the view goes back. */
    private void release(boolean lifted) {
        int direction = dragDirection;
        View view = direction > 0 ? headerView : footerView;
        if (view instanceof SwipeTrigger) ((SwipeTrigger) view).onRelease();
        boolean far = direction > 0 ? offset >= refreshTrigger() : -offset >= loadMoreTrigger();
        if (lifted && far) {
            if (direction > 0) setRefreshing(true);
            else setLoadingMore(true);
        }
        if (!refreshing && !loadingMore) moveTo(0);
    }
}
