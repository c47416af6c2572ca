// Stand-in for the SwipeToLoadLayout library, which no registry serves: a footer view that implements this is told when a load-more starts.
package com.aspsine.swipetoloadlayout;

public interface SwipeLoadMoreTrigger {
    void onLoadMore();
}
