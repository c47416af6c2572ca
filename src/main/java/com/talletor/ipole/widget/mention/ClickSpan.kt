/*
 * Clickable text span that draws its text in the given color with no underline; a click logs the
 * stored words and passes them to the optional listener.
 */
package com.talletor.ipole.widget.mention

import android.content.Context
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.util.Log
import android.view.View
import com.talletor.ipole.listener.KeyWordListener

class ClickSpan(private val context: Context, private val words: String, private val color: Int, private val singleListener: KeyWordListener<String>?) : ClickableSpan(){


    override fun onClick(widget: View) {
        Log.e("点击了", words)
        singleListener?.accept(words)
    }

    override fun updateDrawState(ds: TextPaint) {
        ds.color = color
        ds.isUnderlineText = false
    }

}
