/*
 * Lays out up to nine images in a three-column GridLayout. setUrlList rebuilds the children, each
 * with column weight 1 and zero width so the columns split the width evenly. Before measuring,
 * onMeasure sets each child's height to a third of the width, so the cells come out square. A tap
 * reports the picture's index to the listener set through setOnClickListener.
 */
package com.talletor.ipole.widget.ext

import android.content.Context
import android.util.AttributeSet
import android.widget.GridLayout
import android.widget.ImageView
import com.talletor.ipole.R
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.utils.GlideUtils

/**
 * Grid of up to nine square pictures, three to a row. A tap on a picture reports its index.
 */
class NinePicView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        GridLayout(context, attrs, defStyleAttr) {

    private var clickListener: KeyWordListener<in Int>? = null

    init {
        columnCount = 3
    }

    fun setUrlList(urls: ArrayList<String>?) {
        removeAllViews()
        // URLs past the ninth are dropped; a null list leaves the grid empty.
        urls?.take(9)?.forEachIndexed { index, url ->
            val imageView = ImageView(context)
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            // Weight 1 with a width of 0 makes every column take an equal share of the width.
            val params = LayoutParams(spec(UNDEFINED, 1f), spec(UNDEFINED, 1f))
            params.width = 0
            imageView.layoutParams = params
            // The listener is read at tap time, so one set after setUrlList still receives taps.
            imageView.setOnClickListener { clickListener?.accept(index) }
            GlideUtils.loadImageWithPlaceholder(context, url, R.mipmap.prod_pic, imageView)
            addView(imageView)
        }
    }

    fun setOnClickListener(listener: KeyWordListener<in Int>) {
        clickListener = listener
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        // Cells are squares of a third of the width.
        val side = MeasureSpec.getSize(widthSpec) / 3
        for (i in 0 until childCount) {
            getChildAt(i).layoutParams.height = side
        }
        super.onMeasure(widthSpec, heightSpec)
    }
}
