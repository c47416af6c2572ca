/*
 * Checks what happens on first launch: the first splash, the permission request, the three-page
 * guide, and the main screen's tab bar. Every test resets the device with firstRun set, boots it
 * and then settles long enough for timed transitions to fire. Most assertions compare the simple
 * class names of the open screens, in stack order.
 */
package com.talletor.ipole

import android.support.v4.view.ViewPager
import android.view.View
import com.talletor.ipole.api.UserSession
import com.talletor.ipole.ui.login.LoginFirstActivity
import com.talletor.ipole.ui.main.MainActivity
import com.yanzhenjie.permission.PermissionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun firstRun() = Device.reset(firstRun = true)

    /**
     * Compared as whole lists, so both the order and the number of open screens matter.
     */
    private fun names() = Device.activities.map { it.javaClass.simpleName }

    @Test
    fun firstStartShowsSplashThenGuide() {
        // The first splash shows immediately; after 4000 only SplashActivity remains, so the first
        // splash must have finished itself.
        val splash = Device.boot()
        assertTrue(splash is SplashFirstActivity)
        assertTrue(splash.findViewById<View>(R.id.imageView).isShown)
        Device.settle(4000)
        assertEquals(listOf("SplashActivity"), names())
    }

    @Test
    fun backingOutOfTheSplashOpensNothing() {
        // Backing out before the timer fires must also cancel the pending start, leaving no screen
        // open.
        Device.boot().onBackPressed()
        Device.settle(4000)
        assertEquals(emptyList<String>(), names())
    }

    @Test
    fun guideEndsOnMainWithLoginAndIsNotShownAgain() {
        Device.boot()
        val guide = Device.settle(4000)
        val pager = guide.findViewById<ViewPager>(R.id.viewPager)
        // The guide has three pages; going to index 2 shows the last one.
        assertEquals(3, pager.adapter!!.count)
        pager.currentItem = 2
        Device.settle(300)
        // The pager keeps pages beside the current one as children, so the search keeps only the
        // tvNext that is shown and expects exactly one.
        val next = (0 until pager.childCount).map { pager.getChildAt(it).findViewById<View>(R.id.tvNext) }.single { it.isShown }
        next.performClick()
        Device.settle(1000)
        assertEquals(listOf("MainActivity", "LoginFirstActivity"), names())
        // Finishing the guide sets isUsing, so the second boot opens main and login again without
        // showing the guide.
        assertTrue(UserSession.isUsing == true)

        Device.bootToMain()
        assertEquals(listOf("MainActivity", "LoginFirstActivity"), names())
    }

    @Test
    fun deniedPermissionKeepsTheSplash() {
        Device.boot(grant = false)
        Device.settle(1500)
        val ask = Device.top as PermissionActivity
        val wanted = org.robolectric.Shadows.shadowOf(ask).lastRequestedPermission
        // Every permission is answered with -1, the platform's denied value, for the request the
        // shadow recorded last.
        ask.onRequestPermissionsResult(wanted.requestCode, wanted.requestedPermissions,
                IntArray(wanted.requestedPermissions.size) { -1 })
        Device.settle(3000)
        // After a denial the first splash stays as the only screen.
        assertEquals(listOf("SplashFirstActivity"), names())
        // Robolectric offers no rationale, so the denial counts as "don't ask again": the settings dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun tabBarSwitchesTheMainScreen() {
        UserSession.isUsing = true
        Device.bootToMain()
        val main = Device.click(R.id.tvJumpOver) as MainActivity // signed out: skip the login page
        val fragments = main.supportFragmentManager
        val tabs = setOf("HomeIndexFragment", "DiscoverFragment", "SearchFragment")
        // Only visible fragments whose class is one of the three tabs count, so other fragments on
        // the screen do not change the result and exactly one tab is expected at a time.
        fun shown() = fragments.fragments.filter { it.isVisible }.map { it.javaClass.simpleName }.filter { it in tabs }
        assertEquals(listOf("HomeIndexFragment"), shown())
        main.findViewById<View>(R.id.tvTabDiscover).performClick(); Device.settle(500)
        assertEquals(listOf("DiscoverFragment"), shown())
        main.findViewById<View>(R.id.tvTabSearch).performClick(); Device.settle(500)
        assertEquals(listOf("SearchFragment"), shown())
        main.findViewById<View>(R.id.tvTabHome).performClick(); Device.settle(500)
        assertEquals(listOf("HomeIndexFragment"), shown())
    }
}
