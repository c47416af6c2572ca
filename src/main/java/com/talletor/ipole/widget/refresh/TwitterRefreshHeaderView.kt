/*
 * Shows a status line in the header that changes with the swipe layout's prepare, pull, refresh
 * and completion callbacks, and forwards each pull distance to the move listener. The refreshing
 * flag is set on refresh and cleared on completion, and it keeps pull updates from replacing the
 * refreshing text.
 */
package com.talletor.ipole.widget.refresh

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import com.aspsine.swipetoloadlayout.SwipeRefreshTrigger
import com.aspsine.swipetoloadlayout.SwipeTrigger
import com.talletor.ipole.listener.KeyWordListener

/**
 * The pull-to-refresh header of a SwipeToLoadLayout (id swipe_refresh_header): a line of text that
 * follows the pull, and a move listener that gets how far the header is pulled, in pixels.
 */
class TwitterRefreshHeaderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr), SwipeRefreshTrigger, SwipeTrigger {

    private val status = TextView(context)
    private var moveListener: KeyWordListener<in Int>? = null
    private var refreshing = false

    init {
        status.gravity = Gravity.CENTER
        addView(status, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setMoveListener(listener: KeyWordListener<in Int>) {
        moveListener = listener
    }

    override fun onRefresh() {
        refreshing = true
        status.text = "正在刷新"
    }

    override fun onPrepare() {
        status.text = "下拉刷新"
    }

    override fun onMove(y: Int, isComplete: Boolean) {
        // isComplete switches the prompt to the release text once the pull is far enough. While
        // refreshing, the text stays as it is even though the header still moves.
        if (!refreshing) status.text = if (isComplete) "释放刷新" else "下拉刷新"
        // Forwarded on every move, during a refresh too, whether or not the text changed.
        moveListener?.accept(y)
    }

    override fun onRelease() {}

    override fun onComplete() {
        refreshing = false
        status.text = "刷新完成"
    }

    override fun onReset() {
        status.text = ""
    }
}
