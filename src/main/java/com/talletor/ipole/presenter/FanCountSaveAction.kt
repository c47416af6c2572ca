/*
 * Writes each emitted fan count into UserSession.myFanNum, replacing the stored value, and returns
 * Unit.
 */
package com.talletor.ipole.presenter

import com.talletor.ipole.api.UserSession
import io.reactivex.functions.Function

/**
 * Stores the given fan count.
 */
object FanCountSaveAction : Function<Int, Unit> {

    override fun apply(it: Int) {
        UserSession.myFanNum = it
    }
}
