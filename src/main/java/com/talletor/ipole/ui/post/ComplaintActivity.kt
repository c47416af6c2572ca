/*
 * Shows a report form for one target, whose type and id come from the launching intent. Each of
 * six rows toggles its own checkbox. Submit gathers the checked reasons as a comma-separated list
 * of their numbers, 1 to 6 in row order, and passes it with targetId and targetType to the
 * presenter's accuse. When the presenter answers through accusation, the screen closes.
 */
package com.talletor.ipole.ui.post

import android.view.View
import android.widget.CheckBox

import com.talletor.ipole.R
import com.talletor.ipole.presenter.AccusationPresenter
import com.talletor.ipole.base.BaseActivity
import com.talletor.ipole.ui.set.contract.AccusationView
import kotlinx.android.synthetic.main.activity_complaint.*

// 我也举报
class ComplaintActivity : BaseActivity<AccusationView, AccusationPresenter>(), AccusationView {
    // Holds the "targetType" intent extra and stays empty until initView reads it.
    private var targetType = ""
    // Holds the "targetId" intent extra and falls back to 0 when the extra is absent.
    private var targetId = 0

    override fun loadPresenter(): AccusationPresenter? {
        return AccusationPresenter()
    }

    override fun layoutResID(): Int {
        return R.layout.activity_complaint
    }

    override fun initView() {
        tvBarTitle.text = getString(R.string.complaint_comment)
        // Both extras are read once here and sent unchanged with every submit.
        targetType = intent.getStringExtra("targetType")
        targetId = intent.getIntExtra("targetId", 0)
    }

    override fun initData() {}

    override fun initListener() {
        tvBack.setOnClickListener(this)
        tvSubmit.setOnClickListener(this)
        // The whole row is clickable, so a tap anywhere on it flips that row's checkbox.
        llReport01.setOnClickListener(this)
        llReport02.setOnClickListener(this)
        llReport03.setOnClickListener(this)
        llReport04.setOnClickListener(this)
        llReport05.setOnClickListener(this)
        llReport06.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.llReport01 -> selected(cbReport01)
            R.id.llReport02 -> selected(cbReport02)
            R.id.llReport03 -> selected(cbReport03)
            R.id.llReport04 -> selected(cbReport04)
            R.id.llReport05 -> selected(cbReport05)
            R.id.llReport06 -> selected(cbReport06)
            R.id.tvSubmit -> {
                hideSoftKeyboard()
                // A comma is added only when something already precedes it, so there is never a
                // leading comma. For example, checking rows 2, 4 and 5 gives "2,4,5". Checking
                // nothing gives an empty string, which is still sent.
                val sb = StringBuilder()
                if (cbReport01.isChecked) {
                    if (sb.isNotEmpty()) sb.append(",")
                    sb.append(1)
                }
                if (cbReport02.isChecked) {
                    if (sb.isNotEmpty()) sb.append(",")
                    sb.append(2)
                }
                if (cbReport03.isChecked) {
                    if (sb.isNotEmpty()) sb.append(",")
                    sb.append(3)
                }
                if (cbReport04.isChecked) {
                    if (sb.isNotEmpty()) sb.append(",")
                    sb.append(4)
                }
                if (cbReport05.isChecked) {
                    if (sb.isNotEmpty()) sb.append(",")
                    sb.append(5)
                }
                if (cbReport06.isChecked) {
                    if (sb.isNotEmpty()) sb.append(",")
                    sb.append(6)
                }
                // If mPresenter is null, nothing is sent and the screen stays open.
                mPresenter?.accuse(sb.toString(), targetId, targetType)
            }
            R.id.tvBack -> finish()
        }
    }

    // Inverts the box's current state, so a second tap on the same row unchecks it again.
    private fun selected(view: CheckBox) {
        view.isChecked = !view.isChecked
    }

    // The returned message is not used and any answer closes the screen.
    override fun accusation(message: String) {
        finish()
    }
}
