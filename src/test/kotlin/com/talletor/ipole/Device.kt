package com.talletor.ipole

import android.support.v4.content.FileProvider
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.talletor.ipole.api.UserSession
import com.talletor.ipole.bean.UserInfo
import forumserver.Account
import forumserver.ForumServer
import forumserver.ForumState
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * Runs the app under Robolectric as a person would: starts the forum server stand-in on this machine and
 * points the app's setting (the system property ipole.prefix) at it, opens the launcher activity from the
 * manifest, starts each activity the app asks for, lets time pass and prints what the screen shows.
 */
object Device {
    private val controllers = LinkedHashMap<Activity, ActivityController<out Activity>>()
    private val covered = HashSet<Activity>() // paused and stopped under another screen
    val app: Application get() = RuntimeEnvironment.getApplication()
    val activities get() = controllers.keys.toList()
    val top: Activity get() = activities.last()

    /** A fresh server and no stored user; [firstRun] false: the guide was seen before. */
    fun reset(firstRun: Boolean = false) {
        // The screens of the test before go, with their pending work.
        controllers.values.forEach { runCatching { it.pause().stop().destroy() } }
        controllers.clear()
        covered.clear()
        System.setProperty("ipole.prefix", ForumServer.start())
        ForumServer.state = ForumState()
        UserSession.clearSession()
        UserSession.isUsing = !firstRun
        // FileProvider keeps the roots that it read first in a static map; each test has its own directories.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** An account on the server, signed in on the device as the login screen would store it. */
    fun signIn(name: String = "alice", password: String = "secret1", mobile: String = "13800000001"): Account {
        val user = ForumServer.state.login(ForumServer.state.addUser(name, password, mobile))
        UserSession.saveUserInfo(UserInfo(id = user.id, name = user.name, headPic = user.headPic, token = user.token, mobile = user.mobile))
        return user
    }

    fun boot(grant: Boolean = true): Activity {
        System.setProperty("ipole.prefix", ForumServer.start())
        controllers.clear()
        covered.clear()
        if (grant) shadowOf(app).grantPermissions(*app.packageManager
                .getPackageInfo(app.packageName, android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions)
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(launcher, 0).first().activityInfo
        return start(Intent(launcher).setClassName(info.packageName, info.name))
    }

    /** The start command's path: launcher, splash, then the main screen (under the login page when signed out). */
    fun bootToMain(): Activity {
        boot()
        return settle(4000)
    }

    @Suppress("UNCHECKED_CAST")
    fun start(intent: Intent): Activity {
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val existing = controllers.keys.firstOrNull { it.javaClass == type }
        if (existing != null && app.packageManager.getActivityInfo(intent.component!!, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
            controllers.keys.dropWhile { it !== existing }.drop(1).forEach { it.finish() }
            controllers[existing]!!.newIntent(intent)
            return existing
        }
        // The screen below is paused and stopped while this one covers it, as Android does.
        activities.lastOrNull()?.takeIf { covered.add(it) }?.let { controllers[it]!!.pause().stop() }
        val controller = Robolectric.buildActivity(type, intent).setup()
        controllers[controller.get()] = controller
        return controller.get()
    }

    /** Lets [millis] of time pass (the app's own clock and real time, for RxJava's threads and the network). */
    fun settle(millis: Long = 1500): Activity {
        var closed: Activity? = null
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
            // Robolectric hands the started intents back newest first: start them in the order asked.
            generateSequence { shadowOf(app).nextStartedActivity }.toList().asReversed()
                    .filter { it.component != null }.forEach { start(it) }
            for (finished in controllers.keys.filter { it.isFinishing }) {
                // The screen below gets the result when it started this one for a result (as Android delivers it).
                val below = activities.getOrNull(activities.indexOf(finished) - 1)
                if (below != null) runCatching { shadowOf(below).receiveResult(finished.intent, shadowOf(finished).resultCode, shadowOf(finished).resultIntent) }
                val controller = controllers.remove(finished)
                if (covered.remove(finished)) controller?.destroy() else controller?.pause()?.stop()?.destroy()
                closed = finished
            }
            // Uncovered again, the screen on top comes back: onRestart, onStart, onResume.
            activities.lastOrNull()?.takeIf { covered.remove(it) }?.let { controllers[it]!!.restart().resume() }
            Thread.sleep(10)
        }
        // The screen on top, or the last one closed when none is left.
        return activities.lastOrNull() ?: closed ?: top
    }

    fun click(id: Int, millis: Long = 1500): Activity {
        top.findViewById<View>(id).performClick()
        return settle(millis)
    }

    /** Types [text] into [screen]'s keyword box and sends it with the keyboard's search key. */
    fun search(screen: Activity, text: String) {
        screen.findViewById<EditText>(R.id.etKeyWords).let { it.setText(text); it.onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        settle()
    }

    /** The text of the latest toast: the app's toasts show it in their own view (toast_show). */
    fun lastToast(): CharSequence? = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.toast_des)?.text
            ?: ShadowToast.getTextOfLatestToast()

    /** The visible views of the top screen that carry an id or a text, indented by depth. */
    fun screen(activity: Activity = top): String {
        val out = StringBuilder("== ${activity.javaClass.simpleName}\n")
        fun walk(view: View, depth: Int) {
            if (view.visibility != View.VISIBLE) return
            val name = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
            val text = (view as? TextView)?.let { if (it.text.isNullOrEmpty() && it is EditText) "hint: ${it.hint ?: ""}" else it.text }
            if (name != null || !text.isNullOrEmpty()) {
                out.append("  ".repeat(depth)).append(view.javaClass.simpleName)
                name?.let { out.append(" #").append(it) }
                if (!text.isNullOrEmpty()) out.append(" \"").append(text).append('"')
                out.append('\n')
            }
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i), depth + 1)
        }
        walk(activity.window.decorView, 0)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { out.append("-- dialog\n"); walk(it, 1) }
        lastToast()?.let { out.append("-- toast \"").append(it).append("\"\n") }
        return out.toString()
    }
}
