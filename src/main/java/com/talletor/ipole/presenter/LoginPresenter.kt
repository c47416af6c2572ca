/*
 * Drives the password reset flow for PasswordResetView: checking that a phone is registered,
 * sending a code, exchanging phone and code for a token, then resetting the password with that
 * token. Each step goes through RxRequest and reports to mView. A 60-second resend countdown runs
 * on an RxJava interval, kept in one field so only one runs at a time.
 */
package com.talletor.ipole.presenter

import com.talletor.ipole.R
import com.talletor.ipole.base.BasePresenter
import com.talletor.ipole.bean.BaseData
import com.talletor.ipole.bean.DataBody
import com.talletor.ipole.http.ApiManager
import com.talletor.ipole.http.ApiObserver
import com.talletor.ipole.http.RxRequest
import com.talletor.ipole.ui.login.contract.PasswordResetView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * 手机号校验、验证码和重置密码
 */
class LoginPresenter : BasePresenter<PasswordResetView>() {

    /**校验手机号是否已经注册*/
    fun checkPhoneRegistered(phone: String?) {
        // Null or empty input returns silently, before the network check, with no view callback.
        if (phone.isNullOrEmpty()) {
            return
        }
        if (!checkNetwork()) return

        val body = DataBody()
            .add("mobile", phone)

        RxRequest<BaseData<String>>().execute(ApiManager.instance.api.checkUserAccount(body), object : ApiObserver<BaseData<String>>() {
            override fun onNext(baseData: BaseData<String>) {
                val status = baseData.status
                // The view gets the raw status and data for every response. Status 1 also shows
                // the unregistered message, and status 4 toasts the data string itself.
                mView?.checkPhone(baseData.status, baseData.data)
                if (status == 1) {
                    showToast(R.string.unregistered)
                } else if (status == 4) {
                    showToast(baseData.data ?: "")
                }
            }
        })
    }

    /**发送验证码*/
    fun sendVerifyCode(phone: String?) {
        if (phone.isNullOrEmpty()) {
            return
        }
        if (!checkNetwork()) return

        val body = DataBody()
            .add("phone", phone)

        RxRequest<BaseData<Any>>().execute(ApiManager.instance.api.sendPasswordResetMessage(body), object : ApiObserver<BaseData<Any>>() {
            override fun onNext(baseData: BaseData<Any>) {
                mView?.validagteCode(baseData.status)
                // Status 5 is the only status with no toast; every other status toasts msg, or an
                // empty string when msg is null.
                if (baseData.status != 5) {
                    showToast(baseData.msg ?: "")
                }
            }
        })
    }

    /**校验验证码，成功后把token交给界面，否则提示错误信息*/
    fun verifyCode(phone: String?, code: String?) {
        if (phone.isNullOrEmpty() || code.isNullOrEmpty()) {
            return
        }
        if (!checkNetwork()) return

        RxRequest<BaseData<String>>().execute(ApiManager.instance.api.getPasswordResetToken(phone, code), object : ApiObserver<BaseData<String>>() {
            override fun onNext(baseData: BaseData<String>) {
                if (baseData.status == 1) {
                    mView?.getCodeToken(baseData.data)
                } else {
                    showToast(baseData.msg ?: "")
                }
            }
        })
    }

    /**验证码重新发送倒计时*/
    private var countdownDisposable: Disposable? = null

    fun startCountdown(restart: Boolean) {
        // True only while an earlier countdown subscription exists and is not yet disposed.
        val isCurrentWorking =
            countdownDisposable?.let { it-> !it.isDisposed } ?: false
        // With restart true, a running countdown is stopped and a new one starts at 60. With
        // restart false, a running one is kept and the call returns; a new one starts only when
        // none is active.
        if (restart) {
            if (isCurrentWorking) {
                countdownDisposable?.dispose()
            }
        } else {
            if (isCurrentWorking) {
                return
            }
        }

        // Emits 0 through 60, the first value at once and then one per second, so 61 ticks over 60
        // seconds, delivered on the main thread.
        countdownDisposable = Observable.intervalRange(0, 61, 0, 1, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // Tick 0 gives 60 and tick 60 gives 0, at which point the subscription disposes
                // itself.
                val second = (60 - it.toInt())
                mView?.countdown(second)
                if (second < 1) {
                    countdownDisposable?.dispose()
                }
            }
        // The subscription is also passed to addDisposable, besides being kept in the field that
        // the checks above read.
        countdownDisposable?.apply {
            addDisposable(this)
        }
    }

    /**重置密码*/
    fun resetPassword(password: String, token: String) {
        if (!checkNetwork()) return

        val body = DataBody()
            .add("password", password)
            .add("token", token)

        RxRequest<BaseData<Any>>().execute(ApiManager.instance.api.resetPassword(body), object : ApiObserver<BaseData<Any>>() {
            override fun onNext(baseData: BaseData<Any>) {
                if (baseData.status == 1) {
                    showToast(getString2(R.string.set_pwd_suc))
                    mView?.resetPwd(baseData.status)
                } else {
                    showToast(baseData.msg ?: "")
                }
            }
        })
    }
}
