package com.talletor.base.ext

import android.text.TextUtils
import android.view.View
import android.widget.TextView

/**
 * Shows the view when visible is true; otherwise removes it from the layout (GONE).
 */
fun View.setVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

/**
 * Sets text cut to the given pixel width, ending in an ellipsis when it does not fit. A width of
 * 0 or less sets the text unchanged.
 */
fun TextView.setTextWithWidth(text: String, width: Int) {
    this.text = if (width > 0) TextUtils.ellipsize(text, paint, width.toFloat(), TextUtils.TruncateAt.END) else text
}
