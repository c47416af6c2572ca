/*
 * Drives a password-reset screen: the user enters a phone number, requests a verification code,
 * types a new password while a strength bar updates, and submits. Local setup happens in initView
 * and initListener, and server work is delegated to LoginPresenter, whose results come back
 * through the PasswordResetView callbacks. Clicking the code button leads to checkPhone, which on
 * success starts a countdown that updates the button through countdown. Submitting calls
 * verifyCode, whose token reaches getCodeToken; that calls resetPassword, and resetPwd ends the
 * flow. strBefore is shared between the password watcher and the dialog's cancel button so a
 * rejected edit can be undone.
 */
package com.talletor.ipole.ui.login

import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ScrollView
import com.talletor.base.ext.initEditText
import com.talletor.base.ext.setVisible
import com.talletor.ipole.R
import com.talletor.ipole.base.BaseActivity
import com.talletor.ipole.bean.UserInfo
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.presenter.LoginPresenter
import com.talletor.ipole.ui.login.contract.PasswordResetView
import com.talletor.ipole.utils.DialogBuilder
import com.talletor.ipole.utils.InputFilters
import com.talletor.ipole.utils.KeyboardLayout
import com.talletor.ipole.utils.ScreenUtils
import com.talletor.ipole.utils.TextHelper
import kotlinx.android.synthetic.main.activity_forget_pwd.*
import org.greenrobot.eventbus.EventBus

/**忘记密码页面*/
class ForgetPwdActivity : BaseActivity<PasswordResetView, LoginPresenter>(), PasswordResetView {

  private val filterEmojiUtil = InputFilters()

  /**
   * Holds the password text as it was before the latest edit, or the string handed to the
   * addLimitAndFilter callback; the dialog's tvCancel writes it back into etPwd.
   */
  private var strBefore: String ?= ""

  /**
   * Assigned in initView; because watchers and resetPwd call show(), any call before that
   * assignment throws UninitializedPropertyAccessException.
   */
  private lateinit var dialog : DialogBuilder

  override fun loadPresenter(): LoginPresenter = LoginPresenter()

  override fun layoutResID(): Int = R.layout.activity_forget_pwd

  override fun initView() {

    changeStatusBarTextColor(false)

    // A missing extra leaves the field empty and, through the check below, keeps the code button
    // disabled.
    val phone = intent.getStringExtra("phone")

    findViewById<EditText>(R.id.etUserName).setText(phone ?: "")

    findViewById<EditText>(R.id.etUserName).setSelection(findViewById<EditText>(R.id.etUserName).length())

    isShow(false)

    // Enabled only for a non-empty passed number; afterwards the etUserName watcher keeps this in
    // step with the typed text.
    findViewById<CheckBox>(R.id.tvVerificationCode).isEnabled = phone != null && !phone.isEmpty()
    findViewById<CheckBox>(R.id.tvVerificationCode).isChecked = false
    findViewById<CheckBox>(R.id.tvVerificationCode).text = getString(R.string.get_verification_code)
    progressShow.visibility = View.GONE

    tvPwdStatus.visibility = View.GONE

    // One dialog serves three cases: invalid characters, the addLimitAndFilter callback, and a -1
    // result in resetPwd. Only tvCancel has an action.
    dialog = DialogBuilder(getContext0())
      .setLayoutRes(R.layout.dialog_common)
      .setSize(R.dimen.dp293, R.dimen.dp158)
      .setDimAmount(.5f)
      .setText(R.id.tvTitle, getString(R.string.password_does_not_match))
      .setText(R.id.tvContent, getString(R.string.enter_password_info2))
      .setClickListener(object : View.OnClickListener {
        override fun onClick(v: View) {
          when (v.id) {
            R.id.tvCancel -> {
              // setText re-runs the etPwd watcher, so the strength display is recomputed for the
              // restored text.
              etPwd.setText(strBefore)
              etPwd.setSelection(etPwd.text.length)
            }
          }
        }
      }, R.id.tvCancel)

    etPwd.initEditText()
    // Caps etPwd at 20 and, when the callback fires, keeps the given string for tvCancel to
    // restore before showing the dialog.
    addLimitAndFilter(etPwd, 20,object : KeyWordListener<String> {
      override fun accept(data: String) {
        strBefore = data
        dialog.show()
      }
    })

  }


  override fun initData() {
    addLayoutListener()
  }


  fun addLayoutListener() {
    // Scrolls to the bottom each time the keyboard opens; closing it triggers nothing.
    main_kl.setKeyboardListener(object : KeyboardLayout.KeyboardListener {
      override fun onKeyboardStateChanged(isShown: Boolean, keyboardHeight: Int) {
        if (isShown){
          scrollToBottom(0)
        }
      }
    })


  }

  /**滚到底部*/
  private fun scrollToBottom(heightKey : Int) {
    // Posted with a 100 ms delay, so the scroll runs later rather than inside this callback. The
    // target is the view's bottom plus the status bar height plus heightKey, and smoothScrollTo
    // clamps it to the scrollable range.
    scrollView.postDelayed(object : Runnable {
      override fun run() {
        val scrollView = findViewById<View>(R.id.scrollView) as ScrollView
        scrollView.smoothScrollTo(0, scrollView.bottom + ScreenUtils.getStatusBarHeight(getContext0()) + heightKey)
      }
    }, 100)
  }


  override fun initListener() {
    tvBack.setOnClickListener(this)
    tvFinish.setOnClickListener(this)
    tvVerificationCode.setOnClickListener(this)
    cbShowPwd.setOnCheckedChangeListener { _, isChecked ->
      isShow(isChecked)
    }
    etUserName.addTextChangedListener(object : TextWatcher {
      override fun afterTextChanged(s: Editable?) {
        // The box being checked marks a running countdown, so typing during a countdown never
        // re-enables the button; clearing the field disables it.
        tvVerificationCode.isEnabled = !tvVerificationCode.isChecked && (s?.isNotEmpty() ?: false)
      }

      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    })

    etPwd.onFocusChangeListener = object : View.OnFocusChangeListener {
      override fun onFocusChange(v: View?, hasFocus: Boolean) {
        // Focus swaps both the hint text and its colour, and which of the two titles is visible.
        if (hasFocus) {
          etPwd.hint = getString(R.string.enter_password_info)
          etPwd.setHintTextColor(ContextCompat.getColor(getContext0(),R.color.c_cccccc))
          tvBarTitle.visibility = View.VISIBLE
          tvTitle.visibility = View.GONE

        } else {
          etPwd.hint = getString(R.string.enter_new_pwd_info)
          etPwd.setHintTextColor(ContextCompat.getColor(getContext0(),R.color.c_white))
          tvBarTitle.visibility = View.GONE
          tvTitle.visibility = View.VISIBLE
        }
      }

    }
    // Bar widths for the three strength levels. For example, a total of 834 px gives 278 px for
    // low and 556 px for medium.
    val totalProgress = getDimen_(R.dimen.dp278)
    val lowProgress = totalProgress / 3f
    val mediumProgress = totalProgress * 2 / 3f
    etPwd.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
        strBefore = charSequence.toString()
      }

      override fun afterTextChanged(editable: Editable) {
        // Trimmed, so a whitespace-only password counts as empty and resets the strength area.
        val str = etPwd.text.toString().trim()
        if (str.isEmpty()) {
          tvPasswordHint.setVisible(true)
          vProgressRate.visibility = View.INVISIBLE
          vProgressRateUp.visibility = View.INVISIBLE
          llPasswordStrength.visibility = View.INVISIBLE
          tvPwdStatus.visibility = View.GONE
          progressShow.visibility = View.GONE

        } else {
          // Returns before touching the strength views, so they keep their previous state while
          // the dialog is open.
          if(filterEmojiUtil.containsInvalidChar(str)){
            dialog.show()
            return
          }
          tvPasswordHint.setVisible(false)
          vProgressRateUp.visibility = View.INVISIBLE
          vProgressRate.visibility = View.VISIBLE
          llPasswordStrength.visibility = View.VISIBLE
          tvPwdStatus.visibility = View.VISIBLE
          progressShow.visibility = View.VISIBLE

          val layoutParams = vProgressRateUp.layoutParams
          // The value reported by TextHelper picks the bar width: 2 gives medium, 3 gives full,
          // and anything else gives low. Only the medium and full cases hide tvPwdStatus.
          TextHelper.checkCharType(str, object : KeyWordListener<Int> {
            override fun accept(data: Int) {
              when (data) {
                2 -> setProgress(layoutParams, mediumProgress)
                3 -> setProgress(layoutParams, totalProgress)
                else -> intensityDisplay(layoutParams, lowProgress)
              }
            }

          })

        }
      }

      override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
      }

    })
  }

  /**强度显示*/
  private fun intensityDisplay(layoutParams : ViewGroup.LayoutParams,progress : Float){
    // The float width is truncated to whole pixels; the same LayoutParams object is mutated and
    // reassigned so the view relayouts.
    layoutParams.width = progress.toInt()
    vProgressRateUp.layoutParams = layoutParams
    vProgressRateUp.visibility = View.VISIBLE
  }

  /**设置进度条*/
  private fun setProgress(layoutParams : ViewGroup.LayoutParams,progress : Float){
    intensityDisplay(layoutParams,progress)
    // Unlike the low case, this hides the status text while keeping its space (INVISIBLE).
    tvPwdStatus.visibility = View.INVISIBLE
  }

  override fun onClick(view: View?) {
    when (view?.id) {
      R.id.tvBack -> finish()
      R.id.tvFinish -> submit()
      R.id.tvVerificationCode -> {
        // The click ticks the box; only checkPhone(5) marks a running countdown.
        tvVerificationCode.isChecked = false
        // The result arrives later in checkPhone, which decides whether a code is actually sent.
        mPresenter?.checkPhoneRegistered(etUserName.text.toString().trim())
        hideSoftKeyboard()
      }
    }
  }

  /**点击完成*/
  private fun submit() {
    // Checks run in order and stop at the first failure with a toast. The password must be at
    // least 6 characters after trimming; the upper bound of 20 comes from the input limit.
    val phone = etUserName.text.toString().trim()
    val code = etVerificationCode.text.toString().trim()
    val pwd = etPwd.text.toString().trim()
    if (phone.isEmpty()) {
      showToast(getString(R.string.user_name_info))
      return
    }
    if (code.isEmpty()) {
      showToast(getString(R.string.verification_code_info))
      return
    }
    if (pwd.isEmpty() || pwd.length < 6) {
      showToast(getString(R.string.enter_password_info))
      return
    }
    mPresenter?.verifyCode(phone, code)
  }

  override fun getCodeToken(token: String?) {
    // A null or empty token is ignored silently. The password is re-read here, so any edit made
    // after tapping finish is what gets sent.
    if (!token.isNullOrEmpty()) {
      val pwd = etPwd.text.toString().trim()
      mPresenter?.resetPassword(pwd, token)
    }
  }

  override fun resetPwd(code: Int) {
    // -1 reuses the mismatch dialog; any other code is handled as success, posting the mobile and
    // password to EventBus subscribers before closing.
    if (code == -1){
      dialog.show()
    }else{
      val mobile = etUserName.text.toString().trim()
      val password = etPwd.text.toString().trim()
      val bean = UserInfo()
      bean.mobile = mobile
      bean.password = password
      EventBus.getDefault().post(bean)
      finish()
    }
  }

  override fun validagteCode(code: Int) {

  }

  override fun checkPhone(code: Int, data: String?) {
    // Only code 5 disables the button and sends a code; any other code clears the check but leaves
    // the enabled state as it was.
    if (code == 5) {
      tvVerificationCode.isChecked = true
      tvVerificationCode.isEnabled = false
      mPresenter?.startCountdown(false)
      mPresenter?.sendVerifyCode(etUserName.text.toString().trim())
    }else{
      tvVerificationCode.isChecked = false
    }
  }

  override fun countdown(sec: Int) {
    val format = getString(R.string.re_get_ver_code)

    val text = String.format(format, sec)

    tvVerificationCode.text = text
    // Any value below 1 ends the countdown: the formatted text just set is replaced by the default
    // label and the button becomes usable again.
    if (sec < 1) {
      tvVerificationCode.isChecked = false
      tvVerificationCode.isEnabled = true
      tvVerificationCode.text = getString(R.string.get_verification_code)
    }
  }


  /**
   * 控制是否显示密码
   */
  private fun isShow(isChecked: Boolean) {
    // The keyboard is hidden on every toggle, including the initial call from initView.
    hideSoftKeyboard()
    if (isChecked) {
      etPwd.inputType = InputType.TYPE_CLASS_TEXT
    } else {
      etPwd.inputType =
        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    }
    // A password input type can switch the field to a monospace font; reapplying DEFAULT keeps
    // both modes looking the same.
    etPwd.typeface = Typeface.DEFAULT
    // Keeps the cursor at the end after the input type changes.
    etPwd.setSelection(etPwd.text.length)
  }

  override fun onBackPressed() {
    super.onBackPressed()
    // Runs after super.onBackPressed, passing true where checkPhone passes false.
    mPresenter?.startCountdown(true)
  }

}
