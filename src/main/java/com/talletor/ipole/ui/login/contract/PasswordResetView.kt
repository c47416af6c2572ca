/*
 * View callbacks for password reset: countdown ticks, an SMS token that may be null, and code,
 * phone and reset results, each tagged with an int type.
 */
package com.talletor.ipole.ui.login.contract

import com.talletor.ipole.base.BaseView

/** 密码重置 */
interface PasswordResetView : BaseView {
    fun countdown(time: Int)

    // 获取短信验证码
    fun getCodeToken(token: String?)

    // 密码重置
    fun resetPwd(type: Int)

    // 验证验证码
    fun validagteCode(type: Int)

    // 手机号验证
    fun checkPhone(type: Int, smsCode: String?)
}
