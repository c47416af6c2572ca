package com.talletor.ipole.widget.ext

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.talletor.ipole.bean.AtUserBean
import com.talletor.ipole.bean.Tags
import com.talletor.ipole.listener.ResultCallback

/**
 * Row of picked items shown as chips: tags as "#name", users as "@name". A tap on a chip reports
 * its index and item (the screens ask there whether to remove it).
 */
class TagChipsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        LinearLayout(context, attrs, defStyleAttr) {

    fun setTagData(items: List<Any?>, callback: ResultCallback<Any>) {
        removeAllViews()
        items.forEachIndexed { index, item ->
            val chip = TextView(context)
            chip.text = when (item) {
                is Tags -> "#${item.name ?: ""}"
                is AtUserBean -> "@${item.userName ?: ""}"
                else -> item?.toString() ?: ""
            }
            val padding = (8 * resources.displayMetrics.density).toInt()
            chip.setPadding(padding, padding / 2, padding, padding / 2)
            chip.setOnClickListener { callback.callBack(index, item) }
            addView(chip)
        }
    }
}
