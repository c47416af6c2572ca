/*
 * Receives an integer result from a KeyWordListener caller and discards it.
 */
package com.talletor.ipole.ui.shop

import com.talletor.ipole.listener.KeyWordListener

class NoOpIntCallback : KeyWordListener<Int> {

    override fun accept(resultInt: Int) {
        onIntResult(resultInt)
    }

    // The result is ignored.
    private fun onIntResult(resultInt: Int) {
    }
}
