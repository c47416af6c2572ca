package com.talletor.ipole.widget

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import com.talletor.ipole.listener.KeyWordListener

/**
 * A ViewPager of pictures that reports each page it settles on.
 */
class ImageViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {
    private var positionListener: KeyWordListener<Int>? = null

    init {
        addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                positionListener?.accept(position)
            }
        })
    }

    /**
     * listener gets the index of every page selected from now on; a later call replaces it, so a
     * recycled row reports to its newest binding only.
     */
    fun toPosition(listener: KeyWordListener<Int>) {
        positionListener = listener
    }
}
