package com.talletor.ipole

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (README): opens the app from its launcher under Robolectric, with the forum server
 * stand-in running, and prints what each screen shows. Not a test: run through JUnitCore by `-Pstart`.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        Device.boot()
        println(Device.screen())
        Device.settle(4000)
        for (activity in Device.activities) println(Device.screen(activity))
    }
}
