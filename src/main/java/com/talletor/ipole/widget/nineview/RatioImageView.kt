package com.talletor.ipole.widget.nineview

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.widget.ImageView

/**
 * A picture cell of an image grid. With the click effect on, the picture darkens while pressed.
 */
class RatioImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ImageView(context, attrs, defStyleAttr) {

    private var clickEffect = false

    fun setClickEffect(clickEffect: Boolean) {
        this.clickEffect = clickEffect
        refreshDrawableState()
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        if (clickEffect && isPressed) {
            setColorFilter(Color.parseColor("#33000000"), PorterDuff.Mode.SRC_ATOP)
        } else {
            clearColorFilter()
        }
    }
}
