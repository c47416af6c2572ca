// Stand-in for the SwipeToLoadLayout library, which no registry serves: a header or footer view that implements this is told how far it is pulled.
package com.aspsine.swipetoloadlayout;

public interface SwipeTrigger {
    /** A pull starts from rest. */
    void onPrepare();

    /** The view is shown y pixels (0 = hidden); isComplete is true once the pull is far enough to start. */
    void onMove(int y, boolean isComplete);

    /** The finger is lifted. */
    void onRelease();

    /** The refresh or load-more has ended. */
    void onComplete();

    /** The view is hidden again. */
    void onReset();
}
