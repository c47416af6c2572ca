package com.talletor.ipole.widget

import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.widget.TextView

/**
 * A LinkMovementMethod that handles only touches on a clickable span; any other touch is left to
 * the view and its parents (a list row's own click, for example).
 */
class CustomMovementMethod : LinkMovementMethod() {

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        val layout = widget.layout ?: return false
        val x = event.x.toInt() - widget.totalPaddingLeft + widget.scrollX
        val y = event.y.toInt() - widget.totalPaddingTop + widget.scrollY
        val offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x.toFloat())
        if (buffer.getSpans(offset, offset, ClickableSpan::class.java).isEmpty()) {
            return false
        }
        return super.onTouchEvent(widget, buffer, event)
    }
}
