package com.talletor.ipole.base

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.util.SparseArray
import android.view.View
import android.widget.Checkable
import android.widget.ImageView
import android.widget.TextView
import com.talletor.ipole.utils.GlideUtils

/**
 * Row holder of BaseRecyAdapter. Views are looked up once by id and kept.
 */
class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val views = SparseArray<View>()

    fun <T : View> getView(id: Int): T {
        var view = views.get(id)
        if (view == null) {
            view = itemView.findViewById(id)
            views.put(id, view)
        }
        @Suppress("UNCHECKED_CAST")
        return view as T
    }

    fun setText(id: Int, text: CharSequence?) {
        getView<TextView>(id).text = text
    }

    fun setVisibility(id: Int, visibility: Int) {
        getView<View>(id).visibility = visibility
    }

    fun setChecked(id: Int, checked: Boolean) {
        (getView<View>(id) as Checkable).isChecked = checked
    }

    fun setTextColor(context: Context?, id: Int, colorRes: Int) {
        getView<TextView>(id).setTextColor(ContextCompat.getColor(context ?: itemView.context, colorRes))
    }

    /**
     * Loads url into the ImageView with id viewId, showing placeholderRes until it arrives (and
     * when it fails). Without a context the row's own is used.
     */
    fun setImage(context: Context?, url: String?, placeholderRes: Int, viewId: Int) {
        GlideUtils.loadImageWithPlaceholder(context ?: itemView.context, url, placeholderRes, getView<ImageView>(viewId))
    }

    /** Loads url into the ImageView with id viewId, with no placeholder. */
    fun setImage(context: Context?, url: String?, viewId: Int) {
        GlideUtils.loadImage(context ?: itemView.context, url, getView<ImageView>(viewId))
    }
}
