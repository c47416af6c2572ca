// Stand-in for the SwipeToLoadLayout library, which no registry serves: called when a load-more starts.
package com.aspsine.swipetoloadlayout;

public interface OnLoadMoreListener {
    void onLoadMore();
}
