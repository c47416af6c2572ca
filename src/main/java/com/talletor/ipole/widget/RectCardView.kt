package com.talletor.ipole.widget

import android.content.Context
import android.support.v7.widget.CardView
import android.util.AttributeSet

/**
 * A CardView with square corners.
 */
class RectCardView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    CardView(context, attrs, defStyleAttr) {

    init {
        radius = 0f
    }
}
