/*
 * Shows a launch image, waits one second, and makes sure the app's runtime permissions are held
 * before moving on. Each path into entrance() waits two more seconds on an RxJava timer, then
 * calls toPage() and finishes. Those paths are: permissions already held, a grant for request code
 * 300, or a result for that code. toPage() sends users whose UserSession.isUsing flag is set to
 * MainActivity, adding LoginFirstActivity when no user id is stored. Everyone else goes to the
 * SplashActivity guide. onDestroy cancels both the posted task and the timer, so a destroyed
 * activity never navigates.
 */
package com.talletor.ipole

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import com.talletor.ipole.api.UserSession
import com.talletor.ipole.ui.login.LoginFirstActivity
import com.talletor.ipole.ui.main.MainActivity
import com.talletor.ipole.utils.Logger
import com.talletor.ipole.utils.PermissionChecker
import com.talletor.ipole.utils.ToastHelper
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.PermissionListener
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class SplashFirstActivity : Activity() {
    private lateinit var activity: Activity
    private var disposable: Disposable? = null
    private val requestCode = 300
    /**
     * This is kept as a field so that onDestroy can remove this exact Runnable instance from the
     * view's queue.
     */
    private val permissionTask = Runnable { this.setPermission() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        activity = this
        val welcomeIv = findViewById<ImageView>(R.id.imageView)
        welcomeIv.postDelayed(permissionTask, 1000L)
    }
    private fun setPermission() {
        if (!PermissionChecker.hasPermissions(activity.applicationContext, *PermissionChecker.getPermissions())) {
            AndPermission.with(activity)
                    .requestCode(requestCode)
                    .permission(*PermissionChecker.getPermissions())
                    .callback(listener)
                    .start()
        } else
            entrance()
    }

    private val listener: PermissionListener = object : PermissionListener {
        override fun onSucceed(requestCode: Int, grantPermissions: List<String>) {
            // It reacts only to its own request code 300. After a denial it does not navigate, so
            // the splash stays up until a result for that code arrives.
            if (requestCode == this@SplashFirstActivity.requestCode) {
                entrance()
            }
        }

        override fun onFailed(requestCode: Int, deniedPermissions: List<String>) {
            if (PermissionChecker.shouldShowRationale(activity, deniedPermissions)) {
                PermissionChecker.showSettingDialog(activity, requestCode)
            } else {
                ToastHelper.showToast(getString(R.string.open_permission))
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Any result code for 300 leads on, so the app proceeds even if the user left the
            // permissions denied in settings.
            this.requestCode -> entrance()
            else -> {
            }
        }
    }

    fun entrance(){
        // userId is read when entrance() is called, before the two-second delay, so a change made
        // during the wait is not seen by toPage.
        var userId = UserSession.userId
        // The single dummy item is emitted after two seconds and delivered on the main thread, so
        // startActivity and finish() run on the UI thread.
        disposable = Flowable.just("")
                .delay(2L, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<String> { t ->
                    toPage(userId)
                    finish()
                })
    }
    private fun toPage(userId: Int) {
        if (UserSession.isUsing == true) {
            val intent = Intent(activity, MainActivity::class.java)
            Logger.error("开启主页面","开启")
            startActivity(intent)
            if (userId == 0) {
                startActivity(Intent(activity, LoginFirstActivity::class.java))
            }
        }else{
            startActivity(Intent(activity, SplashActivity::class.java))
        }
    }

    override fun onDestroy() {
        findViewById<ImageView>(R.id.imageView)?.removeCallbacks(permissionTask)
        var disposable1 = disposable
        if (disposable1 != null) {
            if (!disposable1.isDisposed()) {
                disposable1.dispose()
            }
        }
        super.onDestroy()
    }
}
