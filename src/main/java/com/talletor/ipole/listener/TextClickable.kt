/*
 * Clickable text span that hands its stored keyword to a KeyWordListener when tapped. When drawn,
 * it paints the text in the color resource colorId, resolved through ContextCompat with the stored
 * context.
 */
package com.talletor.ipole.listener

import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

class TextClickable:ClickableSpan{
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
     * super is not called, so only the paint color is set here; colorId must be a color resource
     * id, not a color value.
     */
    override fun updateDrawState(ds: TextPaint) {
        ds.color = ContextCompat.getColor(context,colorId)
    }
}
