/*
 * Drives a password-reset screen in which the user requests a verification code, enters a new
 * password and submits both to ForgetPwdPresenter. Clicking the code button disables it and starts
 * a countdown, and countdown() re-enables it when the second count drops below 1. Submission runs
 * through presenter callbacks in order: checkCode, then getCodeToken with a token, then
 * resetPassword, and finally resetPwd shows a toast and closes the screen. While the user types, a
 * text watcher redraws a three-step strength bar. It also shows a dialog when the input contains
 * characters the filter rejects.
 */
package com.talletor.ipole.ui.set

import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import com.talletor.base.ext.initEditText
import com.talletor.base.ext.setVisible
import com.talletor.ipole.R
import com.talletor.ipole.base.BaseActivity
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.presenter.ForgetPwdPresenter
import com.talletor.ipole.ui.set.contract.ResetPasswordView
import com.talletor.ipole.utils.DialogBuilder
import com.talletor.ipole.utils.InputFilters
import com.talletor.ipole.utils.TextHelper
import kotlinx.android.synthetic.main.activity_reset_pwd.*

class ResetPwdActivity : BaseActivity<ResetPasswordView, ForgetPwdPresenter>(),ResetPasswordView {

    private val filterEmojiUtil = InputFilters()
    // Holds the text to restore when the user cancels the invalid-input dialog. beforeTextChanged
    // sets it before every edit, and the length-limit callback also sets it.
    private var strBefore = ""
    // Assigned in initView. It must exist before the text watcher or the limit callback fires,
    // since both call show() on it.
    private lateinit var dialog: DialogBuilder

    override fun loadPresenter(): ForgetPwdPresenter {
        return ForgetPwdPresenter()
    }

    override fun layoutResID(): Int {
        return R.layout.activity_reset_pwd
    }

    override fun initView() {
        val userName = mPresenter?.userName ?: ""
        etPhone.setText(userName)
        tvBarTitle.text = getString(R.string.reset_password)
        // Starts in masked mode to match an unchecked show-password box.
        isShow(false)
        progressShow.visibility = View.GONE
        tvPwdStatus.visibility = View.GONE
        (dialog)= DialogBuilder(getContext0()).setLayoutRes(R.layout.dialog_common)
                .setSize(R.dimen.dp293, R.dimen.dp158)
                .setDimAmount(0.5f)
                .setText(R.id.tvTitle, getString(R.string.password_does_not_match))
                .setText(R.id.tvContent, getString(R.string.enter_password_info2))

                .setClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        when (v.id) {
                            R.id.tvCancel -> {
                                // Cancel rolls the field back to the last recorded text and puts
                                // the cursor at the end.
                                etNewPwd.setText(strBefore)
                                etNewPwd.setSelection(etNewPwd.text.length)
                            }
                        }
                    }
                }, R.id.tvCancel)
        etNewPwd.initEditText()
        // Caps the field at 20 characters. The callback stores the string it receives as the
        // restore value and then opens the dialog.
        addLimitAndFilter(etNewPwd, 20, object : KeyWordListener<String>{
            override fun accept(data: String) {
                strBefore = data
                dialog.show()
            }
        })

    }

    override fun initListener() {
        tvBack.setOnClickListener(this)
        tvVerificationCode.setOnClickListener(this)
        tvDefine.setOnClickListener(this)
        cbShowPwd.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                isShow(isChecked)
            }
        })
        etNewPwd.setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                // Focus switches both the hint text and its colour, using the grey hint while
                // editing and the white hint otherwise.
                if(hasFocus){
                    etNewPwd.hint = getString(R.string.enter_password_info)
                    etNewPwd.setHintTextColor(ContextCompat.getColor(getContext0(), R.color.c_cccccc))
                }else{
                    etNewPwd.hint = getString(R.string.enter_new_pwd_info)
                    etNewPwd.setHintTextColor(ContextCompat.getColor(getContext0(), R.color.c_white))
                }
            }
        })
        // Bar widths for weak, medium and strong are one third, two thirds and all of the full
        // width. For example, a total of 355 px gives 118.33 and 236.67, which toInt later
        // truncates to 118 and 236.
        val totalWidth = getDimen_(R.dimen.dp355)
        val width = totalWidth/3f
        val width2 = 2*totalWidth/3f
        etNewPwd.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                var value = etNewPwd.text.toString()
                value = value.trim()
                // Whitespace-only input counts as empty, so it resets the hint and hides every
                // strength view.
                if (value.isEmpty()) {
                    tvPasswordHint.setVisible(true)
                    vProgressRate.visibility = View.INVISIBLE
                    vProgressRateUp.visibility = View.INVISIBLE
                    llPasswordStrength.visibility = View.INVISIBLE
                    tvPwdStatus.visibility = View.GONE
                    progressShow.visibility = View.GONE
                    return
                }
                // Invalid characters stop the bar update and open the dialog, whose cancel button
                // restores strBefore.
                if(filterEmojiUtil.containsInvalidChar(value)){
                    dialog.show()
                    return
                }
                tvPasswordHint.setVisible(false)
                vProgressRateUp.visibility = View.INVISIBLE
                vProgressRate.visibility = View.VISIBLE
                llPasswordStrength.visibility = View.VISIBLE
                tvPwdStatus.visibility = View.VISIBLE
                progressShow.visibility = View.VISIBLE
                val params = vProgressRateUp.layoutParams
                //设置控件宽度
                TextHelper.checkCharType(value, object : KeyWordListener<Int> {
                    override fun accept(result: Int) {
                        // A result of 2 or 3 goes through setProgress, which also hides
                        // tvPwdStatus. Any other result, including 1, draws the one-third bar and
                        // leaves tvPwdStatus visible.
                        when (result) {
                            2 -> setProgress(params, width2)
                            3 -> setProgress(params, totalWidth)
                            else -> intensityDisplay(params, width)
                        }
                    }
                })
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                strBefore = s.toString()
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
        })
    }
    // Reuses the view's own LayoutParams, so the width must be reassigned to layoutParams for the
    // new size to take effect.
    private fun intensityDisplay(params: ViewGroup.LayoutParams, rateWidth: Float) {
        params.width = rateWidth.toInt()
        vProgressRateUp.layoutParams = params
        vProgressRateUp.visibility = View.VISIBLE
    }
    private fun setProgress(params: ViewGroup.LayoutParams, rateWidth: Float) {
        intensityDisplay(params, rateWidth)
        tvPwdStatus.visibility = View.GONE
    }

    override fun initData() {
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.tvBack -> finish()
            R.id.tvVerificationCode->{
                tvVerificationCodeEnable(false)
                // The countdown starts before the code request is sent. The button stays disabled
                // until countdown() reports a value below 1 or validagteCode returns a result
                // other than 1.
                mPresenter?.startCountdown(false)
                val phone = etPhone.text.toString().trim()
                mPresenter?.sendVerifyCode(phone)
                hideSoftKeyboard()
            }
            R.id.tvDefine->{
                val phone = etPhone.text.toString().trim()
                val verCode = etVerCode.text.toString().trim()
                val pwd = etNewPwd.text.toString().trim()
                // Rejects passwords shorter than 6 characters after trimming, which covers the
                // empty case too. In that case no presenter call is made.
                if(pwd.isEmpty() || pwd.length < 6){
                    showToast(getString(R.string.enter_password_info))
                    return
                }
                mPresenter?.checkCode(phone, verCode)
            }

        }
    }

    override fun countdown(second: Int) {
        // Formats the remaining seconds into the button label. At below 1 the button is re-enabled
        // and its default label is restored.
        var msg = String.format(getString(R.string.re_get_ver_code), second)
        (tvVerificationCode).text = msg
        if(second<1){
            tvVerificationCodeEnable(true)
        }
    }

    override fun validagteCode(result: Int) {
        // Any result other than 1 is treated as a failed request, so the user can ask for a code
        // again straight away.
        if(result != 1){
            tvVerificationCodeEnable(true)
        }
    }

    override fun getCodeToken(result: String?) {

        // A null or empty token ends the flow silently. Otherwise the trimmed password is read
        // again at this point and sent with the token.
        if(!result.isNullOrEmpty()){
            val pwd = etNewPwd.text.toString().trim()
            mPresenter?.resetPassword(pwd, result)
        }
    }

    override fun resetPwd(result: Int) {
        showToast(getString(R.string.successfully_modified))
        finish()
    }
    // The same helper both locks and unlocks the button. In each case it resets the label to the
    // default text.
    private fun tvVerificationCodeEnable(isOk:Boolean){
        (tvVerificationCode).isSelected = isOk
        (tvVerificationCode).isEnabled = isOk
        (tvVerificationCode).text = getString(R.string.get_verification_code)
    }

    // Hides the keyboard, then toggles between plain and masked text. The typeface is set again
    // after each inputType change so both modes render with the default typeface.
    private fun isShow(it: Boolean) {
        hideSoftKeyboard()
        if (it) {
            etNewPwd.inputType = InputType.TYPE_CLASS_TEXT
        }else{
            etNewPwd.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        etNewPwd.typeface = Typeface.DEFAULT
    }

}
