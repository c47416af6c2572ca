package com.talletor.ipole.widget.ext

import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.widget.EditText
import com.talletor.ipole.utils.ToastHelper

/**
 * Input rules for text fields. With showTip set, a broken rule is also told to the user with tip.
 */
object EditTextExt {

    /**
     * Watches editText for being emptied: when its text becomes blank, tip is shown.
     */
    fun inputNotNull(editText: EditText, tip: String, showTip: Boolean) {
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                if (showTip && s.isBlank()) ToastHelper.showToast(tip)
            }
        })
    }

    /**
     * Keeps spaces out of editText: typed or pasted whitespace is dropped (and tip shown), the rest
     * of the input stays. The field's other filters are kept.
     */
    fun setEditTextInhibitInputSpace(editText: EditText, tip: String, showTip: Boolean) {
        val noSpace = InputFilter { source, start, end, _, _, _ ->
            val input = source.subSequence(start, end)
            if (input.none { it.isWhitespace() }) return@InputFilter null
            if (showTip) ToastHelper.showToast(tip)
            input.filterNot { it.isWhitespace() }
        }
        editText.filters = editText.filters + noSpace
    }
}
