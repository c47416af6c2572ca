/*
 * Works like TextClickable: a tap passes the stored keyword to a KeyWordListener. The text is
 * drawn in the resolved color resource and also explicitly underlined.
 */
package com.talletor.ipole.listener

import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

class TextClickableULine:ClickableSpan{
    var context:Context
    var keyWords:String
    var colorId:Int
    var listener:KeyWordListener<String>
    constructor(context:Context,keyWords:String,colorId:Int,listener:KeyWordListener<String>):super(){
        this.context=context
        this.keyWords=keyWords
        this.colorId=colorId
        this.listener=listener
    }

    override fun onClick(widget: View) {
        listener.accept(keyWords)
    }

    /**
     * Underlining is set explicitly because this override replaces the span's default drawing.
     */
    override fun updateDrawState(ds: TextPaint) {
        ds.color = ContextCompat.getColor(context,colorId)
        ds.isUnderlineText=true
    }
}
