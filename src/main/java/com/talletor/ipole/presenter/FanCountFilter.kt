package com.talletor.ipole.presenter

import com.talletor.ipole.api.UserSession
import io.reactivex.functions.Function

/**
 * Tells whether the given fan count is above the stored one.
 */
object FanCountFilter : Function<Int, Boolean> {

    /**
     * The comparison is strict. With 10 stored, 12 gives true but 10 gives false.
     */
    override fun apply(it: Int): Boolean {
        val myFan = UserSession.myFanNum
        return it > myFan
    }

}
