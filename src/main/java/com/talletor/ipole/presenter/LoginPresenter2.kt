/*
 * Logs a user in with a name and password after clearing the stored session. login checks the
 * input, then runs ClearLoginFunction on an io thread, and only after that calls doLogin on the
 * main thread. On status 1 the returned UserInfo is saved to UserSession and sent to the view
 * under the caller's key.
 */
package com.talletor.ipole.presenter

import com.talletor.ipole.R
import com.talletor.ipole.api.UserSession
import com.talletor.ipole.base.BasePresenter
import com.talletor.ipole.base.BaseView
import com.talletor.ipole.bean.BaseData
import com.talletor.ipole.bean.LoginRequest
import com.talletor.ipole.bean.UserInfo
import com.talletor.ipole.http.ApiManager
import com.talletor.ipole.http.ApiObserver
import com.talletor.ipole.http.RxRequest
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

/**
 * Presenter for logging in with user name and password.
 */
class LoginPresenter2 : BasePresenter<BaseView>() {

    /**
     * Checks the input, clears the stored session in the background and then logs in.
     */
    fun login(method_type: String, userName: String, pwd: String) {
        // An empty name stops at the first check, so only one toast shows even when the password
        // is also empty.
        if (userName.isEmpty()) {
            showToast(R.string.user_name_info)
            return
        }

        if (pwd.isEmpty()) {
            showToast(R.string.enter_pwd_info)
            return
        }

        // The empty string only starts the chain; clearing the session must finish before doLogin
        // runs.
        addDisposable(Flowable.just("")
                        .map(ClearLoginFunction)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            doLogin(method_type, userName, pwd)
                        })
    }

    /**
     * Sends the login request and saves the returned user info.
     */
    fun doLogin(Method_type: String, userName: String, pwd: String) {
        if (!checkNetwork()) return

        val request = LoginRequest(
                userName,
                pwd
        )
        val observable = ApiManager.instance.api.login(request)
        // The observer always shows the loading indicator, and no view is passed to it.
        RxRequest<Any>().execute(observable, object : ApiObserver<Any>(getContext(), true) {
            override fun onNext(data: Any) {
                handleLogin(data as BaseData<UserInfo>)
            }

            private fun handleLogin(result: BaseData<UserInfo>) {
                if (result.status == 1) {
                    val userInfo = result.data
                    // With status 1 but null data, nothing is saved, sent or shown.
                    if (userInfo != null) {
                        //Save userData info
                        UserSession.saveUserInfo(userInfo)
                        sendToView(Method_type, result.data)
                    }
                } else {
                    showToast(result.msg ?: "")
                }
            }
        })
    }

    /**
     * Clears the stored session.
     */
    object ClearLoginFunction :
            Function<Any, Any> {

        override fun apply(data: Any): Any {
            clearLogin(data as String)
            // Returns Unit because RxJava 2 rejects null values from map.
            return Unit
        }

        private fun clearLogin(s: String) {
            UserSession.clearSession()
        }

    }

}
