/*
 * Drives a password reset in steps the view calls in order. sendVerifyCode asks the server to send
 * a code to the phone, checkCode trades the phone and code for a reset token, and resetPassword
 * sends the new password with that token. startCountdown runs a 60-second timer beside the code
 * request and keeps it in countdownDisposable, so a later call can tell whether one is still
 * running. Each request checks the network first, and a failed status shows the server message as
 * a toast.
 */
package com.talletor.ipole.presenter

import com.talletor.ipole.R
import com.talletor.ipole.base.BasePresenter
import com.talletor.ipole.bean.BaseData
import com.talletor.ipole.bean.DataBody
import com.talletor.ipole.http.ApiManager
import com.talletor.ipole.http.ApiObserver
import com.talletor.ipole.http.RxRequest
import com.talletor.ipole.ui.set.contract.ResetPasswordView
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class ForgetPwdPresenter : BasePresenter<ResetPasswordView>() {

    /**
     * Holds the current timer so a later call can stop it or leave it running.
     */
    private var countdownDisposable: Disposable? = null

    fun startCountdown(isRestart: Boolean) {
        // This is true only when a timer exists and has not been disposed, which means a countdown
        // is still running.
        val isDisposed = countdownDisposable?.isDisposed != null && countdownDisposable?.isDisposed == false
        // A restart stops any running timer and starts over. A plain call returns if a timer is
        // still running.
        if (isRestart) {
            if (isDisposed) {
                countdownDisposable?.dispose()
            }
        } else {
            if (isDisposed) return
        }
        // Emits 0 through 60, the first at once and then one per second, so the view gets 61 ticks
        // over 60 seconds.
        countdownDisposable = Flowable.intervalRange(0, 61, 0, 1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Tick n shows 60 - n seconds left: tick 0 gives 60 and tick 60 gives 0.
                    val countdown = 60 - it.toInt()
                    mView?.countdown(countdown)
                    // At 0 the timer disposes itself, so the next plain call starts a fresh one.
                    if (countdown < 1) {
                        countdownDisposable?.dispose()
                    }
                }
        addDisposable(countdownDisposable!!)
    }

    fun sendVerifyCode(phoneNum: String?) {
        if (phoneNum.isNullOrEmpty()) return
        if (!checkNetwork()) return

        val body = DataBody().add("phone", phoneNum)
        RxRequest<BaseData<Any>>().execute(ApiManager.instance.api.sendPasswordResetMessage(body), object : ApiObserver<BaseData<Any>>() {
            override fun onResult(it: BaseData<Any>) {
                // The view gets the status whether or not the request succeeded.
                mView?.validagteCode(it.status)
                if (it.status != 1) {
                    showToast(it.msg ?: "")
                }
            }
        })
    }

    fun checkCode(phone: String?, code: String?) {
        if (phone.isNullOrEmpty()) {
            showToast(R.string.user_name_info)
            return
        }

        if (code.isNullOrEmpty()) {
            showToast(R.string.verification_code_info)
            return
        }

        if (!checkNetwork()) return

        // The token returned here is the one resetPassword needs later.
        RxRequest<BaseData<String>>().execute(ApiManager.instance.api.getPasswordResetToken(phone, code), object : ApiObserver<BaseData<String>>() {
            override fun onResult(it: BaseData<String>) {
                if (it.status == 1) {
                    mView?.getCodeToken(it.data)
                } else {
                    showToast(it.msg ?: "")
                }
            }
        })
    }

    fun resetPassword(password: String?, token: String) {
        if (password.isNullOrEmpty()) {
            showToast(R.string.enter_pwd_info)
            return
        }

        if (!checkNetwork()) return

        val body = DataBody()
                .add("password", password)
                .add("token", token)
        RxRequest<BaseData<Any>>().execute(ApiManager.instance.api.resetPassword(body), object : ApiObserver<BaseData<Any>>() {
            override fun onResult(it: BaseData<Any>) {
                if (it.status == 1) {
                    mView?.resetPwd(it.status)
                } else {
                    showToast(it.msg ?: "")
                }
            }
        })
    }

}
