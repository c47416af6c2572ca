/*
 * View callbacks for password reset: countdown ticks, the code token, and integer results for
 * validation and reset.
 */
package com.talletor.ipole.ui.set.contract

import com.talletor.ipole.base.BaseView

interface ResetPasswordView :BaseView{
    //刷新验证码倒计时
    fun countdown(int:Int)
    //获取验证码token
    fun getCodeToken(str:String?)
    //验证验证码正确性
    fun validagteCode(int: Int)
    //重置密码
    fun resetPwd(int: Int)
}
