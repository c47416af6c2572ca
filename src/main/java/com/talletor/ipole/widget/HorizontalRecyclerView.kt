package com.talletor.ipole.widget

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.MotionEvent

/**
 * A horizontally scrolling RecyclerView inside a vertical list: a drag that is more sideways than
 * up or down stays with this view, any other goes to the enclosing list.
 */
class HorizontalRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    RecyclerView(context, attrs, defStyle) {

    private var downX = 0f
    private var downY = 0f

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                val sideways = Math.abs(ev.x - downX) >= Math.abs(ev.y - downY)
                parent?.requestDisallowInterceptTouchEvent(sideways)
            }
        }
        return super.dispatchTouchEvent(ev)
    }
}
