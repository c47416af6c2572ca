/*
 * Handles sign-up. checkPhone asks the server about a mobile number, sendVerifyCode requests a
 * code for a phone, startCountdown runs a 60-second on-screen timer, and register creates the
 * account. register first clears the stored user session on an io thread. Only then, back on the
 * main thread, does it post the registration, so the new account's data goes into an empty
 * session. On success it stores the returned user, posts two refresh events and passes the user to
 * the view.
 */
package com.talletor.ipole.presenter

import com.talletor.ipole.api.UserSession
import com.talletor.ipole.base.BasePresenter
import com.talletor.ipole.bean.BaseData
import com.talletor.ipole.bean.DataBody
import com.talletor.ipole.bean.EventRefresh
import com.talletor.ipole.bean.UserInfo
import com.talletor.ipole.http.ApiManager
import com.talletor.ipole.http.ApiObserver
import com.talletor.ipole.http.RxRequest
import com.talletor.ipole.ui.login.contract.RegisterView
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import java.util.concurrent.TimeUnit

class RegisterPresenter : BasePresenter<RegisterView>() {

    private var countdownDisposable: Disposable? = null

    fun checkPhone(phone: String) {
        if (!checkNetwork()) return

        val body = DataBody().add("mobile", phone)
        RxRequest<BaseData<String>>().execute(ApiManager.instance.api.checkUserAccount(body), object : ApiObserver<BaseData<String>>() {
            override fun onResult(it: BaseData<String>) {
                // The view gets the status and data in every case. On failure the toast shows the
                // data field, not msg.
                mView?.checkPhone(it.status, it.data)
                if (it.status != 1) {
                    showToast(it.data ?: "")
                }
            }
        })
    }

    fun sendVerifyCode(phoneNum: String?) {
        if (phoneNum.isNullOrEmpty()) return
        if (!checkNetwork()) return

        val body = DataBody().add("phone", phoneNum)
        RxRequest<BaseData<Any>>().execute(ApiManager.instance.api.sendPasswordResetMessage(body), object : ApiObserver<BaseData<Any>>() {
            override fun onResult(it: BaseData<Any>) {
                mView?.validagteCode(it.status)
                if (it.status != 1) {
                    showToast(it.msg ?: "")
                }
            }
        })
    }

    fun startCountdown(isRestart: Boolean) {
        // This is true only when a timer exists and has not been disposed, that is, while a
        // countdown is still running.
        val isDisposed = countdownDisposable?.isDisposed != null && countdownDisposable?.isDisposed == false
        // A restart stops any running timer first, while a plain call keeps a running timer and
        // returns.
        if (isRestart) {
            if (isDisposed) {
                countdownDisposable?.dispose()
            }
        } else {
            if (isDisposed) {
                return
            }
        }
        // Ticks 0 to 60 arrive one second apart, starting at once. Tick n shows 60 - n, so the
        // display runs from 60 down to 0, and then the timer disposes itself.
        countdownDisposable = Flowable.intervalRange(0, 61, 0, 1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    val countdown = 60 - it.toInt()
                    mView?.countdown(countdown)
                    if (countdown < 1) {
                        countdownDisposable?.dispose()
                    }
                }
        addDisposable(countdownDisposable!!)
    }

    fun register(phoneNum: String, pwd: String, verificationCode: String, shareCode: String) {
        // The empty string only gives the chain one item. ClearCacheFunction ignores it and clears
        // the session off the main thread.
        val d = Flowable.just("")
                .map(ClearCacheFunction.instance)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // This runs only after the session has been cleared, and it runs on the main
                    // thread.
                    postRegister(phoneNum, pwd, verificationCode, shareCode)
                }

        // This chain is handed to addDisposable, as the timer is.
        addDisposable(d)
    }

    private fun postRegister(phoneNum: String, pwd: String, verificationCode: String, shareCode: String) {
        if (!checkNetwork()) return

        val body = DataBody()
                .add("phone", phoneNum)
                .add("password", pwd)
                .add("validateCode", verificationCode)
                .add("shareCode", shareCode)
        RxRequest<BaseData<UserInfo>>().execute(ApiManager.instance.api.registerByValidateCode(body), object : ApiObserver<BaseData<UserInfo>>() {
            override fun onResult(it: BaseData<UserInfo>) {
                if (it.status == 1) {
                    // A null user skips saving, but the refresh events and the view call still
                    // happen.
                    it.data?.let {  UserSession.saveUserInfo(it) }
                    // Posts two events on the default bus, tagged refreshPost and refreshUserInfo,
                    // each with type 1 and the same label.
                    EventBus.getDefault().post(EventRefresh(1, "refreshPost", "注册登录"))
                    EventBus.getDefault().post(EventRefresh(1, "refreshUserInfo", "注册登录"))
                    mView?.validateCodeRegister(it.data)
                } else {
                    showToast(it.msg ?: "")
                }
            }
        })
    }

    /**
     * 注册前清除当前用户会话
     */
    private class ClearCacheFunction : Function<String, Unit> {
        companion object {
            /**
             * A single instance with no fields serves every register call.
             */
            val instance = ClearCacheFunction()
        }

        /**
         * Returns Unit after clearing, so the stream emits Unit and the subscriber ignores the
         * value.
         */
        override fun apply(it: String) {
            clearLoginCache(it)
        }

        /**
         * The string argument is unused, and each call clears the whole session.
         */
        private fun clearLoginCache(it: String) {
            UserSession.clearSession()
        }
    }
}
