/*
 * Single view callback that takes an account and a password for the account check.
 */
package com.talletor.ipole.ui.login.contract

import com.talletor.ipole.base.BaseView

/** 登录检查账号 */
interface UserCheckView : BaseView {
    fun userCheck(account:String, pwd:String)
}
