/*
 * Completes a third-party sign-up by collecting an avatar and a nickname. The intent supplies a
 * red-envelope amount, shown in a dialog when positive, and a closeDirectly flag that is passed on
 * unchanged. The avatar comes back from ImageGridActivity through onActivityResult into headPic.
 * Every nickname edit and every picker result re-runs isEnableRegistered, which enables the
 * complete button only when both values are present. Tapping complete calls the presenter's
 * thirdLogin, and the userCheck callback opens AddInfoSecActivity with the collected values.
 */
package com.talletor.ipole.ui.login

import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.talletor.ipole.R
import com.talletor.ipole.base.BaseActivity
import com.talletor.ipole.presenter.ThirdLoginPresenter
import com.talletor.ipole.ui.login.contract.UserCheckView
import com.talletor.ipole.ui.main.MainActivity
import com.talletor.ipole.utils.DialogBuilder
import com.talletor.ipole.utils.GlideUtils
import com.talletor.ipole.utils.NumberFormatter
import com.talletor.ipole.widget.ext.EditTextExt
import com.talletor.ipole.widget.picker.ImagePicker
import com.talletor.ipole.widget.picker.bean.ImageItem
import com.talletor.ipole.widget.picker.ui.ImageGridActivity
import com.talletor.ipole.widget.picker.view.CropImageView
import kotlinx.android.synthetic.main.activity_add_info.*

class AddInfoActivity : BaseActivity<UserCheckView, ThirdLoginPresenter>(), UserCheckView {
    // Red-envelope amount from the intent. Zero or less means no dialog is shown.
    private var amount = 0.0
    private var dialog: DialogBuilder? = null

    // Read from the intent in initView and only passed on in userCheck.
    private var closeDirectly: Boolean? = false // 是否直接退出
    // Local path of the picked image. It stays empty until a picker result arrives, and while
    // empty it keeps the complete button disabled.
    private var headPic: String = "" // 头像路径

    override fun loadPresenter(): ThirdLoginPresenter? = ThirdLoginPresenter()

    override fun layoutResID(): Int = R.layout.activity_add_info

    override fun initView() {
        amount = intent.getDoubleExtra("amount", 0.0)
        closeDirectly = intent.getBooleanExtra("closeDirectly", false)

        tvBack.visibility = View.GONE
        // Runs once at start so the button matches the still-empty fields.
        isEnableRegistered()
    }

    override fun initData() {
        if (amount > 0) {
            // The dialog is built only once and then reused, and its content text is set again on
            // each call.
            if (dialog == null){
                dialog = DialogBuilder(getContext0())
                        .setLayoutRes(R.layout.dialog_red_envelope)
                        .setSize(R.dimen.dp293, R.dimen.dp173)
                        .setDimAmount(0.5f)
                        .setClickListener({ v ->
                            when (v.id) {
                                R.id.tvClose -> {
                                }
                            }
                        }, R.id.tvClose)
            }

            // The amount is rounded to two decimals and placed into the red_envelope1 string.
            val amountText = NumberFormatter.roundToTwoDecimals(amount)
            dialog?.setText(R.id.tvContent, getString(R.string.red_envelope1, amountText))
            dialog?.show()
        }
    }

    override fun initListener() {
        tvBack.setOnClickListener(this)
        tvComplete.setOnClickListener(this)
        imgHeader.setOnClickListener(this)

        // Each nickname edit re-evaluates the complete button.
        etNickname.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                isEnableRegistered()
            }
            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        addLimitAndFilter(etNickname, 16, getString(R.string.input_words_info))
        EditTextExt.inputNotNull(etNickname, getString(R.string.not_input_info), true)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvBack -> {
                // Back leads to MainActivity and finishes this screen, so it does not stay on the
                // back stack.
                val intent = Intent(getContext0(), MainActivity::class.java)
                startActivity(intent)
                finish()
            }
            R.id.imgHeader -> {
                // The picker is set up on each tap before it opens: one image, no camera, and a
                // circular crop with an 800 by 800 focus area and output size.
                val imagePicker = ImagePicker.getInstance()
                imagePicker.isShowCamera = false
                imagePicker.isMultiMode = false
                imagePicker.setStyle(CropImageView.Style.CIRCLE)
                imagePicker.isCrop = true
                imagePicker.setFocusWidth(800)
                imagePicker.setFocusHeight(800)
                imagePicker.setOutPutX(800)
                imagePicker.setOutPutY(800)
                val intent1 = Intent(getContext0(), ImageGridActivity::class.java)
                // Request code 100 is matched in onActivityResult together with result code 1004.
                startActivityForResult(intent1, 100)
            }
            R.id.tvComplete -> {
                // 完成补全账号
                val nickname = etNickname.text.toString().trim()
                // The checks run in order: a missing avatar is reported before a missing nickname,
                // and thirdLogin runs only when both are present.
                when {
                    headPic.isEmpty() -> showToast(getString(R.string.upload_avatar))
                    nickname.isEmpty() -> showToast(getString(R.string.please_fill_in_nickname))
                    else -> mPresenter?.thirdLogin(nickname, headPic)
                }
            }
        }
    }

    // callback
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Two result and request pairs are accepted: 1004 with 100, and 1005 with 101. Both take
        // the first returned item's path as headPic and show it with the headpic placeholder. Any
        // other combination leaves headPic unchanged.
        if (resultCode == 1004) {
            if (data != null && requestCode == 100) {
                val images = data.getSerializableExtra("extra_result_items") as ArrayList<ImageItem>?
                if (images != null) {
                    headPic = images[0].path // 头像
                    GlideUtils.loadImageWithPlaceholder(getContext0(), headPic, R.mipmap.headpic, imgHeader)
                }
            }
        } else if (resultCode == 1005) {
            if (data != null && requestCode == 101) {
                val images = data.getSerializableExtra("extra_result_items") as ArrayList<ImageItem>?
                if (images != null) {
                    headPic = images[0].path // 头像
                    GlideUtils.loadImageWithPlaceholder(getContext0(), headPic, R.mipmap.headpic, imgHeader)
                }
            }
        }
        // Runs after every result, including ones that set nothing, so the button reflects the
        // current headPic.
        isEnableRegistered()
    }

    /**
     * 是否可以注册
     */
    private fun isEnableRegistered() {
        // Because of the trim, a nickname of only spaces such as "  " counts as empty and keeps
        // the button disabled.
        val nickname = etNickname.text.toString().trim()
        val enabled = nickname.isNotEmpty() && headPic.isNotEmpty()
        // Selected and enabled are set together so the button's look matches whether it can be
        // tapped.
        tvComplete.isSelected = enabled
        tvComplete.isEnabled = enabled
    }

    /**
     * 补全账号信息
     */
    override fun userCheck(nickname: String, headPic: String) {
        // Hands nickname, headPic and closeDirectly on to the next step. This activity is not
        // finished, so it stays on the back stack.
        val intent = Intent(getContext0(), AddInfoSecActivity::class.java)
        intent.apply {
            putExtra("nickname", nickname)
            putExtra("headPic", headPic)
            putExtra("closeDirectly", closeDirectly)
        }
        startActivity(intent)
    }

    override fun requestFinish() {

    }
}
