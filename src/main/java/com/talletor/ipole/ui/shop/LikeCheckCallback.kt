/*
 * Settles the cbLike box after sendCode: result 1 keeps the requested state, and any other result
 * reverts it, so true becomes false.
 */
package com.talletor.ipole.ui.shop

import android.widget.CheckBox
import com.talletor.ipole.listener.ResultCallback

class LikeCheckCallback(private val checked: Boolean, private val box: CheckBox) :
    ResultCallback<Any> {

    override fun callBack(resultCode: Int, data: Any?) {
        val isKol = resultCode == 1
        box.isChecked = when {
            isKol -> checked
            checked -> false
            else -> true
        }
    }
}
