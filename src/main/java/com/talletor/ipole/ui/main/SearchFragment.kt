/*
 * Hosts two child search fragments in a tabbed pager above a horizontal strip of tags loaded
 * through HomePresenter. initView builds the children and registers this fragment as their
 * callback. initData and callBack both call loadData(true), which asks the presenter for page 1 of
 * tags. The result arrives in searchHomeTag, which refills the one shared tags list and then
 * builds the strip's adapter on first use or refreshes it.
 */
package com.talletor.ipole.ui.main

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.talletor.ipole.R
import com.talletor.ipole.adapter.MainPagerAdapter
import com.talletor.ipole.base.BaseFragment
import com.talletor.ipole.base.BaseRecyAdapter
import com.talletor.ipole.base.BaseViewHolder
import com.talletor.ipole.bean.SearchTag
import com.talletor.ipole.global.AppConfig
import com.talletor.ipole.listener.ResultCallback
import com.talletor.ipole.presenter.HomePresenter
import com.talletor.ipole.ui.main.home.SearchTagView
import com.talletor.ipole.ui.tags.TagDetailActivity
import com.talletor.ipole.utils.DecorationHorLine
import kotlinx.android.synthetic.main.fragment_search.*

/**
 * Description: 搜索
 *
 */
class SearchFragment : BaseFragment<SearchTagView, HomePresenter>(), ResultCallback<Boolean>, SearchTagView {
    //标题
    private lateinit var titles: Array<String>
    //fragment 容器
    private lateinit var lists: ArrayList<Fragment>
    //Fragment
    private lateinit var searchPopularFragment: SearchPopularFragment
    // onHiddenChanged reads both child fragments, so initView must have run first, or these
    // lateinit fields throw.
    private lateinit var searchMoreFragment: SearchMoreFragment

    //tag
    private var tags: ArrayList<SearchTag>? = null
    // Built once, over the same tags list instance, so later refills only need
    // notifyDataSetChanged.
    private var recyHeadAdapter: BaseRecyAdapter<SearchTag>? = null
    //参数
    private var page = 1
    private var pullDown = false

    override fun loadPresenter(): HomePresenter? {
        return HomePresenter()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // When shown again, only the children reload their own data; the tag strip is not
        // requested here.
        if (!hidden) {
            searchPopularFragment.initData()
            searchMoreFragment.initData()
        }
    }

    override fun onNetworkLazyLoad() {

    }

    override fun createView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflates only while main_layout is null, so later calls return the same view.
        if (main_layout == null) {
            main_layout = inflater?.inflate(R.layout.fragment_search, container, false)
        }
        return main_layout
    }

    override fun initView() {
        searchPopularFragment = SearchPopularFragment()
        searchPopularFragment.setListener(this)
        searchMoreFragment = SearchMoreFragment()
        searchMoreFragment.setListener(this)

        lists = ArrayList()
        lists.add(searchPopularFragment)
        lists.add(searchMoreFragment)

        // The title order must match the lists order: tab 0 is the popular fragment and tab 1 is
        // the more fragment.
        titles = arrayOf(getString(R.string.recently_popular), getString(R.string.more_recommendations))
        val adapter = MainPagerAdapter(getContext0(), childFragmentManager, titles, lists)
        viewPager.adapter = adapter
        tabLayout.setViewPager(viewPager)
    }

    override fun initData() {
        loadData(true)
    }

    override fun initListener() {

    }

    override fun onClick(view: View) {

    }

    override fun refreshData(show: Boolean) {

    }

    // Any callback from either child reloads the tags from page 1; requestCode and data are
    // ignored.
    override fun callBack(requestCode: Int, data: Boolean?) {
        loadData(true)
    }

    // With pullDown true, page is reset to 1; with false, the current page value is requested
    // again unchanged.
    private fun loadData(pullDown: Boolean) {
        this.pullDown = pullDown
        if (pullDown) {
            page = 1
        }
        mPresenter?.loadHomeTags(page)
    }

    override fun searchHomeTag(data: List<SearchTag>?) {
        // A null result keeps the current tags, while an empty list clears them.
        if (data == null) {
            return
        }
        // Clearing in place keeps the list instance the adapter already holds.
        resetTags()
        tags?.addAll(data)
        headAdapter()
    }

    private fun headAdapter() {
        if (recyHeadAdapter == null) {
            // No adapter is made for an empty list; the next non-empty result builds it.
            if (tags == null || tags.isNullOrEmpty()) {
                return
            }
            //适配器
            recyHeadAdapter = object : BaseRecyAdapter<SearchTag>(getContext0(), tags) {
                override fun convert(viewHolder: BaseViewHolder, entity: SearchTag, pos: Int) {
                    val tagName = "#${entity.name ?: ""}"

                    viewHolder.setImage(context, AppConfig.toSafeString(entity.headPic), R.id.imgProd)
                    viewHolder.setText(R.id.tvName, tagName)
                }

                override fun getLayoutViewId(viewType: Int): Int {
                    return R.layout.item_search_head
                }
            }
            recyHeadAdapter?.setOnRecyclerViewItemClickListener(object : BaseRecyAdapter.OnItemClickListener {
                override fun onItemClick(v: View, position: Int) {
                    // position indexes the same tags list the adapter shows; a missing tag or null
                    // id becomes 0 and the click is ignored.
                    val tagId = tags?.get(position)?.id ?: 0
                    if (tagId <= 0) {
                        return
                    }
                    //标签详情
                    val intent = Intent(getContext0(), TagDetailActivity::class.java)
                    intent.putExtra("tagId", tagId)
                    startActivity(intent)
                }

            })
            // The dp7 dimension is truncated to whole pixels by toInt.
            val margin = getDimen_(R.dimen.dp7).toInt()

            val layoutManager = LinearLayoutManager(getContext0())
            layoutManager.orientation = LinearLayoutManager.HORIZONTAL
            recyclerHead.layoutManager = layoutManager
            recyclerHead.addItemDecoration(DecorationHorLine(getContext0(), 0, 0, margin, 0, 0, 0, true, true))
            recyclerHead.setHasFixedSize(true)
            recyclerHead.adapter = recyHeadAdapter
        } else {
            // tags was already cleared and refilled in place, so redrawing is enough.
            recyHeadAdapter?.notifyDataSetChanged()
        }
    }

    // Creates the list on first call, then reuses it so the adapter's reference stays valid.
    private fun resetTags() {
        if (tags == null) {
            tags = ArrayList()
        } else {
            tags?.clear()
        }
    }
}
