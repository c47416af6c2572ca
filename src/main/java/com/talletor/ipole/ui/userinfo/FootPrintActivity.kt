/*
 * Shows a footprint screen that only ever displays its empty placeholder. It sets the title,
 * placeholder texts and image, and handles only the back button. A FollowPresenter is created, but
 * nothing is loaded.
 */
package com.talletor.ipole.ui.userinfo

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.talletor.ipole.R
import com.talletor.ipole.base.BaseActivity
import com.talletor.ipole.base.BaseView
import com.talletor.ipole.presenter.FollowPresenter

/**
 * 足迹
 */
class FootPrintActivity : BaseActivity<BaseView, FollowPresenter>() {
    override fun loadPresenter(): FollowPresenter {
        return FollowPresenter()
    }

    override fun layoutResID(): Int {
        return R.layout.activity_foot_print
    }

    override fun initView() {
        findViewById<TextView>(R.id.tvBarTitle).text = getString(R.string.footprint)
        // The placeholder is shown from the start because no data ever replaces it.
        findViewById<LinearLayout>(R.id.relEmpty).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvEmpty1).text = getString(R.string.we_are_stepping_up_our_efforts)
        findViewById<TextView>(R.id.tvEmpty2).text = getString(R.string.browse_interesting_content)
        findViewById<ImageView>(R.id.imgNoDataPic).setBackgroundResource(R.mipmap.no_data_footer)
    }

    override fun initListener() {
        findViewById<TextView>(R.id.tvBack).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvBack -> {
                finish()
            }
        }
    }

    /**
     * Left empty, so no request is made and the placeholder stays.
     */
    override fun initData() {
    }
}
