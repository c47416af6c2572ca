/*
 * Shows a login form that sends the trimmed user name and password to LoginPresenter2 and reacts
 * when backData is called with the "login" tag. initView reads the closeDirectly extra and sets
 * the password field to its hidden state. initData builds the clickable rules text and fills in
 * the user name from the presenter. After a successful login it posts two EventRefresh events,
 * then either finishes or opens MainActivity, depending on closeDirectly. UserInfo events received
 * through EventBus fill in both fields.
 */
package com.talletor.ipole.ui.login

import android.content.Intent
import android.graphics.Typeface
import android.text.method.LinkMovementMethod
import android.view.View
import com.talletor.ipole.R
import com.talletor.ipole.base.BaseActivity
import com.talletor.ipole.base.BaseView
import com.talletor.ipole.bean.EventRefresh
import com.talletor.ipole.bean.UserInfo
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.presenter.LoginPresenter2
import com.talletor.ipole.ui.main.MainActivity
import com.talletor.ipole.utils.TextHelper
import kotlinx.android.synthetic.main.activity_login.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * 登录页面
 */
class LoginActivity : BaseActivity<BaseView, LoginPresenter2>(){

    override fun loadPresenter() = LoginPresenter2()
    override fun layoutResID() = R.layout.activity_login
    /**
     * Set once from the intent in initView. When it is true, a successful login only closes this
     * screen; otherwise MainActivity is started.
     */
    private var closeDirectly: Boolean? = false
    /**
     * eventRefresh only receives UserInfo events while this activity is registered with EventBus,
     * which this flag requests from BaseActivity.
     */
    override fun registerEventBus() = true

    override fun initView() {
        changeStatusBarTextColor(false)
        // A missing extra defaults to false, so this screen opens MainActivity after login.
        closeDirectly = intent.getBooleanExtra("closeDirectly", false)
        isShow(false)
    }

    override fun initData() {
        val ruleDetail = mutableListOf(getString(R.string.rule_detail1), getString(R.string.rule_detail2))
        // Both rule strings are highlighted inside registered_info, and the listener receives the
        // text of the keyword that was tapped.
        tvInfo.text = TextHelper.highlightKeywords(getContext0(), getString(R.string.registered_info), ruleDetail, object : KeyWordListener<String> {
            override fun accept(data: String) {
                val 查看详情 = Intent(getContext0(), RuleActivity::class.java)
                // The tapped text is compared with the resource strings: rule_detail1 gives
                // pageFlag 0 and rule_detail2 gives pageFlag 1. Any other text starts RuleActivity
                // with no pageFlag.
                if (data == getString(R.string.rule_detail1)){
                    查看详情.putExtra("pageFlag", 0)
                }else if (data == getString(R.string.rule_detail2)){
                    查看详情.putExtra("pageFlag", 1)
                }
                startActivity(查看详情)
            }
        })
        // Without LinkMovementMethod, taps on the highlighted spans in tvInfo would not reach the
        // listener.
        tvInfo.movementMethod = LinkMovementMethod.getInstance()
        // If the presenter or its userName is null, the field is left empty.
        etUserName.setText(mPresenter?.userName ?: "")
    }

    override fun initListener() {
        tvLogIn.setOnClickListener(this)
        tvForgetPwd.setOnClickListener(this) //忘记密码
        tvBack.setOnClickListener(this)
        cbShowPwd.setOnCheckedChangeListener { _, isChecked -> isShow(isChecked) }
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.tvBack -> {
                finish()
            }
            R.id.tvForgetPwd -> {
                val 忘记密码 = Intent(getContext0(), ForgetPwdActivity::class.java)
                // The trimmed user name, which may be empty, is passed as "phone" to the
                // forgot-password screen.
                忘记密码.putExtra("phone", etUserName.text.toString().trim())
                startActivity(忘记密码)
            }
            R.id.tvLogIn -> {
                //登录
                mPresenter?.let {
                    // The "login" tag is the same key that backData matches. If mPresenter is
                    // null, the tap does nothing.
                    it.login("login", etUserName.text.toString().trim(), etPwd.text.toString().trim())
                }
            }
        }
    }

    override fun <T> backData(method_type: String, data: T) {
        when(method_type){
            "login" -> {
                //通知刷新用户信息和帖子
                EventBus.getDefault().post(EventRefresh(1, "refreshUserInfo", "登录"))
                // Two separate events are posted, one for user info and one for posts, so each
                // listener can refresh on its own.
                EventBus.getDefault().post(EventRefresh(1, "refreshPost", "登录"))

                showToast(getString(R.string.login_successful))
                if (closeDirectly == true){
                    finish()
                } else {
                    // This branch does not finish, so the login screen stays under MainActivity.
                    startActivity(Intent(getContext0(), MainActivity::class.java))
                }
            }
        }
    }

    //用户名和密码都不为空时才能登录
    private fun isEnable(){
        val userName = etUserName.text.toString().trim()
        val userPwd = etPwd.text.toString().trim()
        val enable = userName.isNotEmpty() && userPwd.isNotEmpty()

        tvLogIn.isSelected = enable
        tvLogIn.isEnabled = enable
    }

    //显示密码
    private fun isShow(isShow: Boolean){
        hideSoftKeyboard()
        if(isShow){
            // A checked box sets inputType 1 and an unchecked box sets 129. The call isShow(false)
            // in initView gives the same state as an unchecked box.
            etPwd.inputType = 1
        }else{
            etPwd.inputType = 129
        }
        // The typeface is reset after every inputType change, so both states use the default font.
        etPwd.typeface = Typeface.DEFAULT
        // Changing inputType can move the cursor, so it is put back after the last character.
        etPwd.setSelection(etPwd.text.length) //光标移到末尾
    }

    /**
     * 收到用户信息后填入手机号和密码
     */
    @Subscribe
    fun eventRefresh(info: UserInfo){
        // A null mobile or password becomes an empty string, which clears the field instead of
        // keeping the old text.
        val phone = info.mobile?:""
        val password = info.password?:""
        etUserName.setText(phone)
        etPwd.setText(password)
    }

}
