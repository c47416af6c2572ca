package com.talletor.ipole.widget

import android.content.Context
import android.util.AttributeSet
import com.talletor.ipole.bean.AtUserBean
import com.talletor.ipole.bean.Tags
import com.talletor.ipole.listener.ResultCallback

/**
 * Chips for tags ("#name") or mentioned users ("@name"). A tap passes the item's id (tag id or user
 * id) and the item. editable marks each chip with " ×" for lists where a tap removes the item;
 * showSelected colours the items whose selected flag is set (a picker's current picks).
 */
class FlexboxLayoutShowTag @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    MyFlexboxLayout(context, attrs, defStyleAttr) {

    fun <T> setTagData(list: List<T>?, callback: ResultCallback<in T>) {
        setTagData(list, false, callback)
    }

    fun <T> setTagData(list: List<T>?, editable: Boolean, callback: ResultCallback<in T>) {
        setTagData(list, editable, true, callback)
    }

    fun <T> setTagData(list: List<T>?, editable: Boolean, showSelected: Boolean, callback: ResultCallback<in T>) {
        removeAllViews()
        list?.forEach { item ->
            val (label, id, selected) = when (item) {
                is Tags -> Triple("#${item.name ?: ""}", item.id ?: 0, item.selected)
                is AtUserBean -> Triple("@${item.userName ?: ""}", item.userId ?: 0, item.selected == true)
                else -> Triple(item.toString(), 0, false)
            }
            addChip(if (editable) "$label ×" else label, showSelected && selected) {
                // A tap in a picker list flips the tag's pick and recolours it before the caller sees it.
                if (!editable && item is Tags) { item.selected = !item.selected; setTagData(list, editable, showSelected, callback) }
                callback.callBack(id, item)
            }
        }
    }
}
