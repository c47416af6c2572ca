/*
 * Casts an incoming value to Number, narrows it to Int and discards it, so null or non-numeric
 * input throws.
 */
package com.talletor.ipole.ui.userinfo

import com.talletor.ipole.listener.KeyWordListener

internal class EmptyIntCallback : KeyWordListener<Any?> {
    override fun accept(value: Any?) {
        onIntValue((value as Number).toInt())
    }

    fun onIntValue(value: Int) {
        /**
         * do nothing.
         */
    }
}
