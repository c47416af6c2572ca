/*
 * Checks a third-party login nickname with the server through ForumApi.checkName. The callback
 * passes every result code to handleLoginExpired first. Only code 1 hands the nickname and avatar
 * back to the view, and any other code gives the view nothing.
 */
package com.talletor.ipole.presenter

import com.talletor.ipole.api.ForumApi
import com.talletor.ipole.base.BasePresenter
import com.talletor.ipole.listener.ResultCallback
import com.talletor.ipole.ui.login.contract.UserCheckView

class ThirdLoginPresenter : BasePresenter<UserCheckView>() {

    fun thirdLogin(nickname: String, headPic: String) {
        if (!checkNetwork()) return

        ForumApi.checkName(nickname, object : ResultCallback<String> {
            override fun callBack(code: Int, ret: String?) {
                val data = ret as String
                handleLoginExpired(code)
                if (code == 1) {
                    mView?.userCheck(nickname, headPic)
                }
            }
        })
    }

}
