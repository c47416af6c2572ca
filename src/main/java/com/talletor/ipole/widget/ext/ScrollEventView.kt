package com.talletor.ipole.widget.ext

import android.content.Context
import android.support.v4.widget.NestedScrollView
import android.util.AttributeSet
import com.talletor.ipole.listener.KeyWordListener

/**
 * Scroll container of the detail pages that reports its vertical scroll offset (px) on every
 * scroll, so a page can fade its title bar in.
 */
class ScrollEventView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        NestedScrollView(context, attrs, defStyleAttr) {

    private var scrollListener: KeyWordListener<in Int>? = null

    fun scrollEvent(listener: KeyWordListener<in Int>) {
        scrollListener = listener
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        scrollListener?.accept(t)
    }
}
