/*
 * Sets a checkbox after a request: code 1 keeps the requested state, and any other code reverts
 * it.
 */
package com.talletor.ipole.ui.userinfo

import android.widget.CheckBox
import com.talletor.ipole.listener.ResultCallback

internal class CheckedStateCallback(
    private val checked: Boolean,
    private val checkBox: CheckBox,
) : ResultCallback<Any?> {
    override fun callBack(code: Int, result: Any?) {
        checkBox.isChecked = when (code) {
            1 -> checked
            else -> !checked
        }
    }
}
