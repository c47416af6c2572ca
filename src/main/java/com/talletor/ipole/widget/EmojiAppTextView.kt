/*
 * Builds an open emoji-capable text view that applies the typeface from TextHelper during
 * construction, so subclasses inherit the same font setup.
 */
package com.talletor.ipole.widget

import android.content.Context
import android.support.text.emoji.widget.EmojiTextView
import android.util.AttributeSet
import com.talletor.ipole.utils.TextHelper

open class EmojiAppTextView : EmojiTextView {

    constructor(context: Context?) : super(context) {
        initData()
    }

    constructor(context: Context?, attrs: AttributeSet) : super(context, attrs) {
        initData()
    }

    constructor(context: Context?, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initData()
    }

    /**
     * This runs after super in every constructor. A null typeface leaves the default font in
     * place.
     */
    private fun initData() {
        val typeface = TextHelper.getTypeface()
        if (null != typeface) {
            setTypeface(typeface)
        }
    }
}
