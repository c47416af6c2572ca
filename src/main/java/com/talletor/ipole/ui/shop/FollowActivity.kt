/*
 * Shows the followed users and followed topic tags as two fragments in a view pager linked to
 * tabLayout. Both fragments get a Bundle holding the userId from the intent, which is 0 when the
 * extra is missing. The back button finishes the activity, and initData does nothing.
 */
package com.talletor.ipole.ui.shop

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View
import com.talletor.ipole.R
import com.talletor.ipole.adapter.FollowPagerAdapter
import com.talletor.ipole.base.BaseActivity
import com.talletor.ipole.base.BaseView
import com.talletor.ipole.presenter.FollowPresenter
import kotlinx.android.synthetic.main.activity_follow.*

class FollowActivity : BaseActivity<BaseView, FollowPresenter>() {


    override fun loadPresenter(): FollowPresenter = FollowPresenter()

    override fun initView() {
        tvBarTitle.text = getString(R.string.has_been_concerned)
        // lists is assigned here, before anything reads it; its lateinit declaration follows this
        // method.
        lists = ArrayList<Fragment>()
        val userId = intent.getIntExtra("userId", 0)
        // The same Bundle is set as the arguments of both fragments.
        val b = Bundle()
        b.putInt("userId", userId)
        val followUserFragment = FollowUserFragment()
        followUserFragment.arguments = b
        val followTopicTagFragment = FollowTopicTagFragment()
        followTopicTagFragment.arguments = b
        lists.add(followUserFragment)
        lists.add(followTopicTagFragment)
        val fragmentPagerAdapter = FollowPagerAdapter(getContext0(), supportFragmentManager, lists)
        viewPager.adapter = fragmentPagerAdapter
        // The tabs are linked only after the pager has its adapter.
        tabLayout.setViewPager(viewPager)
    }
    private lateinit var lists: ArrayList<Fragment>

    override fun initListener() {
        tvBack.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvBack -> finish()
        }
    }

    override fun initData() {
    }

    override fun layoutResID(): Int = R.layout.activity_follow
}
