// Stand-in for the SwipeToLoadLayout library, which no registry serves: a header view that implements this is told when a refresh starts.
package com.aspsine.swipetoloadlayout;

public interface SwipeRefreshTrigger {
    void onRefresh();
}
