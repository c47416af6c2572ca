/*
 * Lets the user pick any number of eight report reasons and sends them to AccusationPresenter with
 * a target type and id read from the launching intent. Each reason row toggles its own checkbox on
 * its own. Submitting builds a comma-separated list of the checked reason numbers 1 to 8, in
 * ascending order. When the presenter calls accusation through the AccusationView contract, the
 * screen closes.
 */
package com.talletor.ipole.ui.set

import android.view.View
import android.widget.CheckBox
import com.talletor.ipole.R
import com.talletor.ipole.base.BaseActivity
import com.talletor.ipole.presenter.AccusationPresenter
import com.talletor.ipole.ui.set.contract.AccusationView
import kotlinx.android.synthetic.main.activity_report_back.*

/**
 * 举报界面
 */
class ReportBackActivity : BaseActivity<AccusationView, AccusationPresenter>(), AccusationView {

    // Filled from the "targetType" intent extra in initView.
    private var targetType = ""                 //举报类型
    // Stays 0 when the launching intent has no "targetId" extra.
    private var targetId = 0                    //举报的目标Id

    override fun layoutResID(): Int {
        return R.layout.activity_report_back
    }

    override fun loadPresenter(): AccusationPresenter {
        return AccusationPresenter()
    }

    override fun initView() {
        tvBarTitle.text = getString(R.string.report_me)
        // Read in initView, so both values are set before any submit click can happen.
        targetType = intent.getStringExtra("targetType")
        targetId = intent.getIntExtra("targetId", 0)
    }

    override fun initData() {

    }

    override fun initListener() {
        tvBack.setOnClickListener(this)
        tvSubmit.setOnClickListener(this)
        llReport01.setOnClickListener(this)
        llReport02.setOnClickListener(this)
        llReport03.setOnClickListener(this)
        llReport04.setOnClickListener(this)
        llReport05.setOnClickListener(this)
        llReport06.setOnClickListener(this)
        llReport07.setOnClickListener(this)
        llReport08.setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.tvBack -> {
                finish()
            }
            R.id.llReport01 -> {
                selected(cbReport01)
            }
            R.id.llReport02 -> {
                selected(cbReport02)
            }
            R.id.llReport03 -> {
                selected(cbReport03)
            }
            R.id.llReport04 -> {
                selected(cbReport04)
            }
            R.id.llReport05 -> {
                selected(cbReport05)
            }
            R.id.llReport06 -> {
                selected(cbReport06)
            }
            R.id.llReport07 -> {
                selected(cbReport07)
            }
            R.id.llReport08 -> {
                selected(cbReport08)
            }
            R.id.tvSubmit -> {
                hideSoftKeyboard()
                // Reason numbers come from the checkbox order, not from view ids. For example, if
                // reasons 2, 5 and 8 are checked, aimIds becomes "2,5,8".
                val aimIds = StringBuilder()
                if (cbReport01.isChecked) {
                    // A comma is added only before an entry that is not the first, so the string
                    // has no leading or trailing comma.
                    if (aimIds.isNotEmpty()) aimIds.append(",")
                    aimIds.append(1)
                }
                if (cbReport02.isChecked) {
                    if (aimIds.isNotEmpty()) aimIds.append(",")
                    aimIds.append(2)
                }
                if (cbReport03.isChecked) {
                    if (aimIds.isNotEmpty()) aimIds.append(",")
                    aimIds.append(3)
                }
                if (cbReport04.isChecked) {
                    if (aimIds.isNotEmpty()) aimIds.append(",")
                    aimIds.append(4)
                }
                if (cbReport05.isChecked) {
                    if (aimIds.isNotEmpty()) aimIds.append(",")
                    aimIds.append(5)
                }
                if (cbReport06.isChecked) {
                    if (aimIds.isNotEmpty()) aimIds.append(",")
                    aimIds.append(6)
                }
                if (cbReport07.isChecked) {
                    if (aimIds.isNotEmpty()) aimIds.append(",")
                    aimIds.append(7)
                }
                if (cbReport08.isChecked) {
                    if (aimIds.isNotEmpty()) aimIds.append(",")
                    aimIds.append(8)
                }
                // If no reason is checked, the string sent is empty.
                mPresenter?.accuse(aimIds.toString(), targetId, targetType)
            }

        }
    }

    // Toggles rather than forcing a single choice, so several reasons can be checked together.
    private fun selected(box: CheckBox) {
        box.isChecked = !box.isChecked
    }

    // The content argument is ignored; the callback only closes the screen.
    override fun accusation(content: String) {
        finish()
    }
}
