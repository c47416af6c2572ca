package com.talletor.base.ext

import android.os.Build
import android.text.InputFilter
import android.widget.EditText
import com.talletor.ipole.R

/**
 * Input setup shared by the password and comment fields: the library's cursor (set_cursor).
 */
fun EditText.initEditText() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        setTextCursorDrawable(R.drawable.set_cursor)
    }
}

/**
 * Replaces the character just before the cursor (the @ or # that was just typed) with text. Used
 * before a picker opens, whose choice is inserted at the cursor with its own @ or #.
 */
fun EditText.replaceText(text: String) {
    val end = selectionEnd
    val editable = getText() ?: return
    if (end > 0) {
        editable.replace(end - 1, end, text)
    }
}

/**
 * Money input: digits with at most two decimals ("12.345" is refused at the third decimal).
 */
fun EditText.limitDecimalInput() {
    filters = filters + InputFilter { source, start, end, dest, dstart, dend ->
        val result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) +
                dest.subSequence(dend, dest.length)
        val dot = result.indexOf('.')
        if (dot >= 0 && (result.length - dot - 1 > 2 || result.indexOf('.', dot + 1) >= 0)) "" else null
    }
}
