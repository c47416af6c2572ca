/*
 * Entry screen with three choices: skip, register or log in. initView reads the closeDirectly
 * extra and hides the skip button when it is true. The extra is passed on to RegisterActivity and
 * LoginActivity, so that after success they can finish instead of opening MainActivity. After any
 * click, onClick also finishes this screen when closeDirectly is true.
 */
package com.talletor.ipole.ui.login

import android.content.Intent
import android.view.View
import com.talletor.base.ext.setVisible
import com.talletor.ipole.R
import com.talletor.ipole.base.BaseActivity
import com.talletor.ipole.base.BaseView
import com.talletor.ipole.presenter.LoginPresenter2
import com.talletor.ipole.ui.main.MainActivity
import kotlinx.android.synthetic.main.activity_first_login.*

/**
 * 首次登陆页
 */
class LoginFirstActivity : BaseActivity<BaseView, LoginPresenter2>() {

    override fun loadPresenter() = LoginPresenter2()
    override fun layoutResID() = R.layout.activity_first_login
    private var closeDirectly: Boolean? = false

    override fun initView() {
        changeStatusBarTextColor(false)
        closeDirectly = intent.getBooleanExtra("closeDirectly", false)
        // Skip is shown only when closeDirectly is false, which is also the default when the extra
        // is missing.
        tvJumpOver.setVisible(closeDirectly == false)
    }

    override fun initData() { }

    override fun initListener() {
        tvJumpOver.setOnClickListener(this)
        tvRegister.setOnClickListener(this)
        tvLogIn.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.tvJumpOver -> {
                //跳过登录，进入首页
                startActivity(Intent(getContext0(), MainActivity::class.java))
            }
            R.id.tvRegister -> {
                //注册
                val regist = Intent(getContext0(), RegisterActivity::class.java)
                regist.putExtra("closeDirectly", closeDirectly)
                startActivity(regist)
            }
            R.id.tvLogIn -> {
                //登录
                val login = Intent(getContext0(), LoginActivity::class.java)
                login.putExtra("closeDirectly", closeDirectly)
                startActivity(login)
            }
        }
        // This check runs after every click, skip included. When closeDirectly is false, this
        // screen stays on the back stack under the started activity.
        if (closeDirectly == true){
            finish()
        }
    }

    // No presenter result is handled on this screen.
    override fun <T> backData(method_type: String, data: T) {
    }
}
