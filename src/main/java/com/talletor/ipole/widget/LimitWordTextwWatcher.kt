package com.talletor.ipole.widget

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.utils.ToastHelper

/**
 * Keeps editText within limit characters. Past the limit, the prompt form cuts the text back to
 * limit and shows promptMessage (when not empty); the listener form leaves the text alone and
 * passes the text from before the edit, for the caller to restore or report.
 */
class LimitWordTextwWatcher private constructor(
    private val editText: EditText,
    private val limit: Int,
    private val promptMessage: String,
    private val listener: KeyWordListener<String>?
) : TextWatcher {

    constructor(editText: EditText, limit: Int) : this(editText, limit, "", null)

    constructor(editText: EditText, limit: Int, promptMessage: String) : this(editText, limit, promptMessage, null)

    constructor(editText: EditText, limit: Int, listener: KeyWordListener<String>) : this(editText, limit, "", listener)

    private var textBefore = ""

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        textBefore = s.toString()
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable) {
        if (s.length <= limit) return
        if (listener != null) {
            listener.accept(textBefore)
            return
        }
        s.delete(limit, s.length)
        editText.setSelection(s.length)
        if (promptMessage.isNotEmpty()) ToastHelper.showToast(promptMessage)
    }
}
