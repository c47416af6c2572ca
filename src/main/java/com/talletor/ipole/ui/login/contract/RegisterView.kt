/*
 * View callbacks for registration: countdown ticks, typed code and phone checks, and the user
 * info, which may be null, that validateCodeRegister receives.
 */
package com.talletor.ipole.ui.login.contract

import com.talletor.ipole.base.BaseView
import com.talletor.ipole.bean.UserInfo

/** 注册 */
interface RegisterView : BaseView {
    fun countdown(time: Int)

    // 用户注册
    fun validateCodeRegister(userInfo: UserInfo?)

    // 验证验证码
    fun validagteCode(type: Int)

    // 手机号验证
    fun checkPhone(type: Int, smsCode: String?)
}
