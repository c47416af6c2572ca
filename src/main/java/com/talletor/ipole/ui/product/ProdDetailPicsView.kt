package com.talletor.ipole.ui.product

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.talletor.ipole.R
import com.talletor.ipole.listener.ResultCallback
import com.talletor.ipole.utils.GlideUtils

/**
 * The detail pictures of a product, one under another at full width. Empty entries are skipped; a
 * tap on a picture reports its index in the list and its view.
 */
class ProdDetailPicsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        LinearLayout(context, attrs) {

    init {
        orientation = VERTICAL
    }

    fun setData(urls: List<String?>, callback: ResultCallback<View?>) {
        removeAllViews()
        urls.forEachIndexed { index, url ->
            if (url.isNullOrEmpty()) return@forEachIndexed
            val imageView = ImageView(context)
            imageView.adjustViewBounds = true
            imageView.setOnClickListener { callback.callBack(index, it) }
            addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            GlideUtils.loadImageWithPlaceholder(context, url, R.mipmap.prod_pic, imageView)
        }
    }
}
