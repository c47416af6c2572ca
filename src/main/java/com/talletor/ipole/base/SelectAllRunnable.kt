/*
 * Posted runnable that makes an EditText focusable, focuses it, then selects all text.
 */
package com.talletor.ipole.base

import android.widget.EditText

class SelectAllRunnable(private val v: EditText) : Runnable {

     override fun run() {
        v.isFocusable = true
        v.isFocusableInTouchMode = true
        v.requestFocus()
        v.selectAll()
    }
}
