package com.talletor.ipole.widget

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.talletor.ipole.listener.KeyWordListener

/**
 * A row of equal-width text tabs, the selected one bold and dark. Its titles come from a ViewPager's
 * page titles (setViewPager, then tabs and pages follow each other) or from setTitleText. A tap on
 * a tab selects it and passes its index to the position listener.
 */
class PagerTabLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr) {

    private var viewPager: ViewPager? = null
    private var posListener: KeyWordListener<Int>? = null

    var currentItem: Int = 0
        set(value) {
            field = value
            updateTabs()
            viewPager?.let { if (it.currentItem != value) it.currentItem = value }
        }

    init {
        orientation = HORIZONTAL
    }

    fun setViewPager(pager: ViewPager) {
        viewPager = pager
        val adapter = pager.adapter
        val titles = Array(adapter?.count ?: 0) { adapter?.getPageTitle(it)?.toString() ?: "" }
        setTitleText(titles)
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                if (currentItem != position) currentItem = position
            }
        })
        pager.currentItem = currentItem
    }

    fun setTitleText(titles: Array<String>) {
        removeAllViews()
        titles.forEachIndexed { index, title ->
            val tab = TextView(context)
            tab.text = title
            tab.gravity = Gravity.CENTER
            tab.textSize = 15f
            tab.setOnClickListener {
                currentItem = index
                posListener?.accept(index)
            }
            addView(tab, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }
        updateTabs()
    }

    fun setPosListener(listener: KeyWordListener<Int>) {
        posListener = listener
    }

    private fun updateTabs() {
        for (i in 0 until childCount) {
            val tab = getChildAt(i) as TextView
            val selected = i == currentItem
            tab.setTextColor(Color.parseColor(if (selected) "#333333" else "#999999"))
            tab.typeface = if (selected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }
    }
}
