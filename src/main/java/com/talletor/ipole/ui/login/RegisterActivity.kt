/*
 * Runs the registration screen: it collects a user name, password, verification code and optional
 * invitation code, and passes them to RegisterPresenter. The presenter reports back through the
 * RegisterView callbacks checkPhone, countdown and validateCodeRegister. Password edits drive a
 * strength bar whose width is one, two or three thirds of a fixed dimension. strBefore keeps the
 * text from before the latest edit, so a warning dialog's confirm button can restore it when
 * invalid characters are typed. A successful registration opens AddInfoActivity and closes this
 * screen.
 */
package com.talletor.ipole.ui.login

import android.content.Intent
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.talletor.base.ext.initEditText
import com.talletor.base.ext.setVisible
import com.talletor.ipole.R
import com.talletor.ipole.base.BaseActivity
import com.talletor.ipole.bean.UserInfo
import com.talletor.ipole.global.AppConfig
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.presenter.RegisterPresenter
import com.talletor.ipole.ui.login.contract.RegisterView
import com.talletor.ipole.utils.DialogBuilder
import com.talletor.ipole.utils.InputFilters
import com.talletor.ipole.utils.TextHelper

/**
 * 用户注册
 */
class RegisterActivity : BaseActivity<RegisterView, RegisterPresenter>(), RegisterView {

    override fun validagteCode(code: Int) {

    }

    override fun loadPresenter(): RegisterPresenter {
        return RegisterPresenter()
    }

    /**
     * Assigned in initView before any listener that shows it is attached. Its confirm button
     * writes strBefore back into etPwd and moves the cursor to the end.
     */
    private lateinit var dialog: DialogBuilder //弹出窗口

    private val filterEmojiUtil = InputFilters() //过滤
    /**
     * Read from the launching intent, with false when the extra is missing, and forwarded
     * unchanged to AddInfoActivity after registration.
     */
    private var closeDirectly: Boolean? = false
    /**
     * Password text as it was just before the latest change. beforeTextChanged and the
     * addLimitAndFilter callback overwrite it, and the dialog's confirm button restores it.
     */
    private var strBefore = ""

    override fun initView() {
        closeDirectly = intent.getBooleanExtra("closeDirectly",false)
        // Starts with the password masked, which also fixes the typeface and cursor position.
        isShow(false)
        findViewById<CheckBox>(R.id.tvVerificationCode).text = getString(R.string.get_verification_code)
        // The invitation code field is visible only when AppConfig.maxCount equals 1. register()
        // still reads and sends its text when the field is hidden.
        if (AppConfig.maxCount != 1){
            findViewById<EditText>(R.id.etInvitationCode).visibility = View.GONE
        }else{
            findViewById<EditText>(R.id.etInvitationCode).visibility = View.VISIBLE
        }
        // Strength indicators stay hidden until the password holds non-blank text.
        findViewById<RelativeLayout>(R.id.progressShow).visibility = View.GONE
        findViewById<TextView>(R.id.tvPwdStatus).visibility = View.GONE
        dialog = DialogBuilder(getContext0())
                .setLayoutRes(R.layout.dialog_common)
                .setSize(R.dimen.dp293, R.dimen.dp158)
                .setDimAmount(0.5f)
                .setText(R.id.tvTitle, getString(R.string.password_does_not_match))
                .setText(R.id.tvContent, getString(R.string.enter_password_info2))
                .setClickListener(View.OnClickListener { view ->
                    if (view.id == R.id.btnSure) {
                        findViewById<EditText>(R.id.etPwd).setText(strBefore)
                        findViewById<EditText>(R.id.etPwd).setSelection(findViewById<EditText>(R.id.etPwd).text.length)
                    }
                }, R.id.btnSure)

        findViewById<EditText>(R.id.etPwd).initEditText()
        // When this callback fires, it stores the reported text as the restore point and shows the
        // dialog.
        addLimitAndFilter(findViewById<EditText>(R.id.etPwd), 20, object : KeyWordListener<String> {
            override fun accept(data: String) {
                strBefore = data
                dialog.show()
            }
        })
    }

    override fun initData() {
        val keyWord = mutableListOf(getString(R.string.rule_detail1),getString(R.string.rule_detail2))
        // Turns the two rule phrases inside the agreement text into tappable keywords. The tapped
        // phrase picks the RuleActivity page: 0 for the first rule and 1 for the second. Any other
        // text starts RuleActivity with no pageFlag.
        findViewById<CheckBox>(R.id.cbRules).text = TextHelper.highlightKeywords(getContext0(), getString(R.string.registered_info),keyWord,object :KeyWordListener<String> {
            override fun accept(data: String) {
                val intent = Intent(getContext0(),RuleActivity::class.java)
                if (data == getString(R.string.rule_detail1)){
                    intent.putExtra("pageFlag", 0)
                }else if(data == getString(R.string.rule_detail2)){
                    intent.putExtra("pageFlag", 1)
                }
                startActivity(intent)
            }
        })
        // Without LinkMovementMethod, the highlighted spans in the checkbox label would not
        // receive taps.
        findViewById<CheckBox>(R.id.cbRules).movementMethod = LinkMovementMethod.getInstance()

    }

    override fun initListener() {
        findViewById<TextView>(R.id.tvBack).setOnClickListener(this)
        findViewById<TextView>(R.id.tvRegister).setOnClickListener(this)
        // tvVerificationCode is a CheckBox, so a click toggles its checked state before onClick
        // runs. onClick and checkPhone then set that state explicitly.
        findViewById<CheckBox>(R.id.tvVerificationCode).setOnClickListener(this)
        findViewById<CheckBox>(R.id.cbShowPwd).setOnCheckedChangeListener { _, isChecked -> isShow(isChecked) }
        findViewById<EditText>(R.id.etPwd).onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus){
                findViewById<EditText>(R.id.etPwd).hint = getString(R.string.enter_password_info)//请输入密码
                findViewById<EditText>(R.id.etPwd).setHintTextColor(ContextCompat.getColor(getContext0(), R.color.c_cccccc))
            }else{
                findViewById<EditText>(R.id.etPwd).hint = getString(R.string.enter_new_pwd_info)//设置新的密码
                findViewById<EditText>(R.id.etPwd).setHintTextColor(ContextCompat.getColor(getContext0(), R.color.c_white))
            }
        }
        // Despite its name, dp157 holds the resolved dp278 dimension. For example, a value of 300
        // gives rate 100 and mediumWidth 200, the one-third and two-thirds bar widths.
        val dp157 = getDimen_(R.dimen.dp278) //总长度 大小 278
        val rate = dp157 / 3
        val mediumWidth = 2 * dp157 / 3
        findViewById<EditText>(R.id.etPwd).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                strBefore = s.toString()
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                // Evaluates the trimmed text, so a password made only of spaces takes the empty
                // branch and hides every strength view.
                val pwdStr = findViewById<EditText>(R.id.etPwd).text.toString().trim()
                if (pwdStr.isEmpty()){
                    findViewById<TextView>(R.id.tvPasswordHint).setVisible(true)
                    findViewById<View>(R.id.vProgressRate).visibility = View.INVISIBLE
                    findViewById<View>(R.id.vProgressRateUp).visibility = View.INVISIBLE
                    findViewById<LinearLayout>(R.id.llPasswordStrength).visibility = View.INVISIBLE
                    findViewById<TextView>(R.id.tvPwdStatus).visibility = View.GONE
                    findViewById<RelativeLayout>(R.id.progressShow).visibility = View.GONE
                }else if (filterEmojiUtil.containsInvalidChar(pwdStr)){
                    // Leaves the strength views in their previous state. The dialog's confirm
                    // button is what rolls the text back to strBefore.
                    dialog.show()
                } else {
                    findViewById<TextView>(R.id.tvPasswordHint).setVisible(false)
                    findViewById<View>(R.id.vProgressRateUp).visibility = View.INVISIBLE
                    findViewById<View>(R.id.vProgressRate).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.llPasswordStrength).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tvPwdStatus).visibility = View.VISIBLE
                    findViewById<RelativeLayout>(R.id.progressShow).visibility = View.VISIBLE
                    // A single LayoutParams object is changed in place and reassigned, so the last
                    // width chosen is kept until the next edit.
                    val layoutParams = findViewById<View>(R.id.vProgressRateUp).layoutParams
                    TextHelper.checkCharType(pwdStr,object:KeyWordListener<Int>{
                        // 显示 对于的强度
                        override fun accept(data: Int) {
                            // Result 2 gives the two-thirds bar and 3 gives the full bar, and both
                            // hide tvPwdStatus. Any other value gives the one-third bar and leaves
                            // tvPwdStatus visible.
                            when(data){
                                2->{
                                    setProgress(layoutParams,mediumWidth)
                                }
                                3->{
                                    setProgress(layoutParams,dp157)
                                }
                                else->{
                                    intensityDisplay(layoutParams,rate)
                                }
                            }
                        }
                    })
                }
            }
        })
    }

    /**
     * Applies the width in pixels, truncating the fraction, and shows the overlay bar. It does not
     * touch tvPwdStatus.
     */
    private fun intensityDisplay(layoutParams:ViewGroup.LayoutParams,width:Float) {
        layoutParams.width = width.toInt()
        findViewById<View>(R.id.vProgressRateUp).layoutParams = layoutParams
        findViewById<View>(R.id.vProgressRateUp).visibility = View.VISIBLE
    }

    private fun setProgress(layoutParams:ViewGroup.LayoutParams,width:Float) {
        intensityDisplay(layoutParams, width)
        findViewById<TextView>(R.id.tvPwdStatus).visibility = View.GONE
    }

    // 按钮执行逻辑
    override fun onClick(v: View?) {
        when(v?.id){
            R.id.tvBack->finish()
            R.id.tvVerificationCode->{
                // An empty name unticks the button that the click just ticked and stops before any
                // presenter call.
                val strPhone = findViewById<EditText>(R.id.etUserName).text.toString().trim()
                if (strPhone.isEmpty()){
                    findViewById<CheckBox>(R.id.tvVerificationCode).isChecked = false
                    showToast(getString(R.string.user_name_info))//请输入用户名
                    return
                }
                mPresenter?.checkPhone(strPhone)
                hideSoftKeyboard()
            }
            R.id.tvRegister->{
                register()
            }
        }
    }

    // 注册
    private fun register() {
        val mUserName = findViewById<EditText>(R.id.etUserName).text.toString().trim()
        val password = findViewById<EditText>(R.id.etPwd).text.toString().trim()
        val code = findViewById<EditText>(R.id.etVerificationCode).text.toString().trim()
        val inviteCode = findViewById<EditText>(R.id.etInvitationCode).text.toString().trim() //邀请码
        if (mUserName.isEmpty()){
            showToast(getString(R.string.user_name_info))//请输入用户名
            return
        }
        // Checks run in order: name, then a password of at least 6 characters after trimming, then
        // code, then the agreement box. Only the first failure is shown.
        if (password.isEmpty() || password.length < 6){
            showToast(getString(R.string.enter_password_info))//请输入密码
            return
        }
        if (code.isEmpty()){
            showToast(getString(R.string.verification_code_info))//请输入验证码
            return
        }
        if (findViewById<CheckBox>(R.id.cbRules).isChecked){
            // inviteCode may be empty and is passed as is.
            mPresenter?.register(mUserName, password, code, inviteCode)
        }else{
            showToast(getString(R.string.please_select_agree))//请勾选同意
        }
    }

    // 验证码
    override fun checkPhone(status: Int, phone: String?) {
        // On status 1 the button stays ticked and disabled while the presenter counts down, and
        // the SMS code goes to the current, trimmed name field. The phone argument is not used.
        // Any other status only unticks the button.
        if (status == 1){ //  成功开始执行
            findViewById<CheckBox>(R.id.tvVerificationCode).isChecked = true
            findViewById<CheckBox>(R.id.tvVerificationCode).isEnabled = false
            mPresenter?.startCountdown(false)
            // 短信验证码
            mPresenter?.sendVerifyCode(findViewById<EditText>(R.id.etUserName).text.toString().trim())
        }else{
            findViewById<CheckBox>(R.id.tvVerificationCode).isChecked = false
        }
    }
    // 倒数计时
    override fun countdown(time: Int) {
        // Every tick shows the formatted remaining time. When time drops below 1, the button
        // returns to unticked, enabled and the original label.
        val sendCodeText = String.format(getString(R.string.re_get_ver_code), time) //重新获取验证码
        findViewById<CheckBox>(R.id.tvVerificationCode).text = sendCodeText
        if (time < 1){
            findViewById<CheckBox>(R.id.tvVerificationCode).isChecked = false
            findViewById<CheckBox>(R.id.tvVerificationCode).isEnabled = true
            findViewById<CheckBox>(R.id.tvVerificationCode).text = getString(R.string.get_verification_code)
        }
    }

    //传递数据给下一页面
    override fun validateCodeRegister(info: UserInfo?) {
        // Sends 0.0 when info or its amount is null. This screen finishes after starting the next
        // one, so back navigation skips it.
        val data = info?.amount ?: 0.0
        val intent = Intent(getContext0(),AddInfoActivity::class.java)
        intent.putExtra("closeDirectly",closeDirectly)
        intent.putExtra("amount",data)
        startActivity(intent)
        finish()
    }

    // 是否显示密码
    private fun isShow(isChecked: Boolean) {
        hideSoftKeyboard()
        if (isChecked){
            // Unmasked mode uses plain text with no password variation.
            findViewById<EditText>(R.id.etPwd).inputType = InputType.TYPE_CLASS_TEXT
        }else{
            findViewById<EditText>(R.id.etPwd).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        // Resets the typeface after each inputType change and moves the cursor to the end, so
        // toggling neither changes the font nor leaves the cursor at the start.
        findViewById<EditText>(R.id.etPwd).typeface = Typeface.DEFAULT
        findViewById<EditText>(R.id.etPwd).setSelection(findViewById<EditText>(R.id.etPwd).text.length)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after the superclass back handling, passing true to the same countdown call that
        // checkPhone starts with false.
        mPresenter?.startCountdown(true)
    }

    override fun layoutResID(): Int {
        return R.layout.activity_register
    }
}
