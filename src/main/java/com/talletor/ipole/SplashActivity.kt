/*
 * Shows a three-page image guide and, when the user leaves it, marks the app as in use and opens
 * the main screen. initView builds the pages, routes the adapter's callback to entrance() and then
 * asks for any missing runtime permissions. entrance() sets UserSession.isUsing, which
 * SplashFirstActivity reads on later launches to skip this guide.
 */
package com.talletor.ipole

import android.content.Intent
import android.view.View
import com.talletor.ipole.adapter.SplashAdapter
import com.talletor.ipole.api.UserSession
import com.talletor.ipole.base.BaseActivity
import com.talletor.ipole.bean.SplashDataBean
import com.talletor.ipole.listener.ResultCallback
import com.talletor.ipole.presenter.AltPresenter
import com.talletor.ipole.ui.login.LoginFirstActivity
import com.talletor.ipole.ui.main.MainActivity
import com.talletor.ipole.utils.Logger
import com.talletor.ipole.utils.PermissionChecker
import com.talletor.ipole.utils.ToastHelper
import com.talletor.ipole.widget.ImageViewPager
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.PermissionListener
import io.reactivex.disposables.Disposable

class SplashActivity: BaseActivity<PoleBaseContract,AltPresenter>(),PoleBaseContract {
    override fun loadPresenter(): AltPresenter? {
        return AltPresenter()
    }

    private lateinit var viewPager: ImageViewPager
    private var disposable: Disposable? = null
    private val requestCode = 300
    override fun layoutResID(): Int= R.layout.activity_splash_lead
    override fun initView() {
        viewPager = findViewById(R.id.viewPager)
        // Each SplashDataBean pairs a page image with an overlay image resource, and the third
        // page reuses the second page's overlay.
        val dataBean= arrayListOf<SplashDataBean>()
        dataBean.add(SplashDataBean(R.mipmap.guidepage1,R.mipmap.splashword1))
        dataBean.add(SplashDataBean(R.mipmap.guidepage2,R.mipmap.splashword2))
        dataBean.add(SplashDataBean(R.mipmap.guidepage31,R.mipmap.splashword2))
        val splashAdapter= SplashAdapter(this,dataBean)
        viewPager.setAdapter(splashAdapter)
        // The button on the last page leaves the guide through entrance(). A null data argument
        // makes the cast below throw.
        splashAdapter.setOnClickListenter(object : ResultCallback<View> {
            override fun callBack(pos: Int, data: View?) {
                onItemClick(pos, data as View)
            }
            fun onItemClick(pos: Int, data: View) {
                entrance()
            }
        })
        // The permission request starts as soon as the pages are set up and does not gate the
        // guide: onSucceed does nothing, so the user can page through and leave whether or not
        // access is granted.
        setPermission()
    }
    private fun setPermission() {
        // Asks only when at least one permission from PermissionChecker is missing, then requests
        // that whole list under request code 300.
        if (!PermissionChecker.hasPermissions(applicationContext, *PermissionChecker.getPermissions())) {
            AndPermission.with(getActivity0())
                    .requestCode(requestCode)
                    .permission(*PermissionChecker.getPermissions())
                    .callback(listener)
                    .start()
        }
    }

    private val listener: PermissionListener = object : PermissionListener {
        override fun onSucceed(requestCode: Int, grantPermissions: List<String>) {
        }

        override fun onFailed(requestCode: Int, deniedPermissions: List<String>) {
            // On denial this opens the settings dialog when a rationale applies, and otherwise
            // only shows a toast. onActivityResult here just calls super, so nothing re-checks
            // permissions on return.
            if (PermissionChecker.shouldShowRationale(getActivity0(), deniedPermissions)) {
                PermissionChecker.showSettingDialog(getActivity0(), requestCode)
            } else {
                ToastHelper.showToast(getString(R.string.open_permission))
            }
        }
    }
    override fun initData() {
    }

    override fun initListener() {
    }

    override fun onClick(v: View?) {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }
    fun entrance(){
        var userId = UserSession.userId
        // This is persisted through UserSession, so on the next launch SplashFirstActivity.toPage
        // goes straight to MainActivity.
        UserSession.isUsing = true
        val intent = Intent(getActivity0(), MainActivity::class.java)
        Logger.error("开启主页面","开启")
        startActivity(intent)
        // The login screen is started after MainActivity so it sits on top of it, and with a
        // stored nonzero id only MainActivity opens. finish() keeps Back from returning to the
        // guide.
        if (userId == 0) {
            startActivity(Intent(getActivity0(), LoginFirstActivity::class.java))
        }
        finish()
    }

    override fun onDestroy() {
        var disposable1 = disposable
        if (disposable1 != null) {
            if (!disposable1.isDisposed()) {
                disposable1.dispose()
            }
        }
        super.onDestroy()
    }

}
