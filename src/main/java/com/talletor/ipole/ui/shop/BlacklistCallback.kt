/*
 * Finishes the activity behind the blacklist dialog once updateUserInfo calls back, whatever
 * integer result arrives.
 */
package com.talletor.ipole.ui.shop

import com.talletor.ipole.listener.KeyWordListener

class BlacklistCallback(private val clickListener: BlacklistClickListener) : KeyWordListener<Int> {

    override fun accept(resultInt: Int) {
        finishActivity(resultInt)
    }

    private fun finishActivity(resultInt: Int) {
        clickListener.listener.activity.finish()
    }
}
