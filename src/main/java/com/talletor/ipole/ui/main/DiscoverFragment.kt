/*
 * Hosts two child tabs, a special-topics list and a friends list, in a ViewPager linked to a tab
 * strip. initView creates both child fragments and their titles in the same order. initData must
 * run after initView because it reads those lateinit fields to build the pager adapter. Each time
 * the fragment becomes visible again, both children reload their data.
 */
package com.talletor.ipole.ui.main

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.talletor.ipole.R
import com.talletor.ipole.adapter.MainPagerAdapter
import com.talletor.ipole.base.BaseFragment
import com.talletor.ipole.presenter.MainPresenter
import com.talletor.ipole.ui.main.home.HomeView
import kotlinx.android.synthetic.main.fragment_discover.view.*

/**
 * 主界面：发现
 */
class DiscoverFragment : BaseFragment<HomeView, MainPresenter>() {

    private lateinit var discoverSpecialFragment: DiscoverSpecialFragment
    private lateinit var discoverFriendFragment: DiscoverFriendFragment
    private lateinit var lists: ArrayList<Fragment>
    private lateinit var titles: Array<String>

    override fun loadPresenter(): MainPresenter = MainPresenter()

    override fun refreshData(isFirst: Boolean) {}

    override fun onNetworkLazyLoad() {}

    override fun createView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The inflated view is kept in main_layout and returned on later calls, so the layout is
        // inflated only once per fragment instance.
        if (main_layout == null) {
            main_layout = inflater?.inflate(R.layout.fragment_discover, container, false)
        }
        return main_layout
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        //show
        if (!hidden) {
            // Only the change to visible causes a reload; hiding the fragment does nothing.
            discoverSpecialFragment.initData()
            discoverFriendFragment.initData()
        }
    }

    override fun initView() {
        discoverSpecialFragment = DiscoverSpecialFragment()
        discoverFriendFragment = DiscoverFriendFragment()
        lists = ArrayList()
        lists.add(discoverSpecialFragment)
        lists.add(discoverFriendFragment)

        titles = arrayOf(
            getString(R.string.special),
            getString(R.string.friend)
        )
    }

    override fun initListener() {
    }

    override fun initData() {
        val adapter =
            MainPagerAdapter(getContext0(), childFragmentManager, titles, lists)
        view!!.viewPager.adapter = adapter
        // Index 1 is the friends tab, because lists and titles put the special fragment at 0. Both
        // the pager and the tab strip are set to it before they are linked.
        view!!.viewPager.currentItem = 1
        view!!.tabLayout.currentItem = 1
        view!!.tabLayout.setViewPager(view!!.viewPager)
    }

    override fun onClick(v: View?) {
    }
}
