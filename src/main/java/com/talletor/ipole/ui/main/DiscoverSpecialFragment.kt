/*
 * Shows a paged list of special topics that supports pull-to-refresh and load-more. Every load
 * goes through loadProdData, which records whether it is a refresh and asks the presenter for the
 * current page under the key "banner". The result comes back in backData, which clears the list on
 * a refresh, appends the new items, advances page and shows either the empty view or a no-more
 * toast. prodAdapter builds the RecyclerView adapter once and afterwards only notifies it. Tapping
 * an item leads on, to the share-code screen or to login, only for one specific item and setting.
 */
package com.talletor.ipole.ui.main

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.aspsine.swipetoloadlayout.OnLoadMoreListener
import com.aspsine.swipetoloadlayout.OnRefreshListener
import com.talletor.ipole.R
import com.talletor.ipole.base.BaseFragment
import com.talletor.ipole.base.BaseRecyAdapter
import com.talletor.ipole.base.BaseView
import com.talletor.ipole.base.BaseViewHolder
import com.talletor.ipole.bean.SpecialBean
import com.talletor.ipole.global.AppConfig
import com.talletor.ipole.presenter.SocialPresenter
import com.talletor.ipole.ui.login.LoginFirstActivity
import com.talletor.ipole.ui.share.ShareCodeActivity
import com.talletor.ipole.utils.DecorationLine
import com.talletor.ipole.utils.ToastHelper
import com.talletor.ipole.utils.UiUtils
import kotlinx.android.synthetic.main.fragment_special.view.*

/**
 * 发现-专题
 */
class DiscoverSpecialFragment : BaseFragment<BaseView, SocialPresenter>() {
    // Created by the first prodAdapter call that finds it or datas still null; later calls only
    // refresh it.
    private var homeRecyAdapter: BaseRecyAdapter<SpecialBean>? = null
    //页面接口数据
    private var datas: ArrayList<SpecialBean>? = null
    //下拉刷新
    private var pullDown = false
    //当前页面，从1开始
    private var page = 1

    override fun loadPresenter(): SocialPresenter = SocialPresenter()

    public override fun initData() {
        // A full refresh with no loading indicator: resets to page 1 and replaces the list.
        loadProdData(true, false)
    }

    override fun initView() {
    }

    override fun initListener() {
        //下拉刷新
        view!!.refreshLayout.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh() {
                loadProdData(true, false)
            }
        })
        //上拉加载
        view!!.refreshLayout.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                loadProdData(false, false)
            }
        })
        // When scrolling stops at the bottom, the refresh layout is put into its loading-more
        // state, so reaching the end starts loading without a pull gesture.
        view!!.swipe_target.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (UiUtils.isScrolledToBottom(recyclerView)) {
                        if (view!!.refreshLayout != null) {
                            view!!.refreshLayout.isLoadingMore = true
                        }
                    }
                }
            }
        })
    }

    override fun createView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated once and reused on later calls, as in the parent fragment.
        if (main_layout == null) {
            main_layout = inflater?.inflate(R.layout.fragment_special, container, false)
        }
        return main_layout!!
    }

    public override fun requestFinish() {
        // Clears both indicators, whichever gesture started the request.
        view!!.refreshLayout?.isRefreshing = false
        view!!.refreshLayout?.isLoadingMore = false
    }

    override fun refreshData(isFirst: Boolean) {
    }

    override fun onNetworkLazyLoad() {
    }

    override fun onClick(v: View?) {
    }

    /**
     * 加载产品
     */
    private fun loadProdData(pulldown: Boolean, showLoad: Boolean) {
        // backData reads this to decide whether to clear the list first; a load-more keeps the
        // current page number.
        pullDown = pulldown
        if (pulldown) {
            page = 1
        }
        // page is the next page to request, and backData advances it only when a non-empty list
        // comes back.
        mPresenter?.loadSpecials("banner", page, showLoad)
    }

    /**
     * 接收返回数据
     */
    public override fun <T> backData(method_type: String, t: T) {
        // Any other method_type is ignored.
        if (method_type == "banner") {
            val list = t as ArrayList<SpecialBean>

            //下拉刷新
            if (pullDown) {
                // A refresh replaces the list, and resetData also creates it on first use.
                resetData()
            }

            if (!list.isEmpty()) {
                // Example: a refresh returns 10 items, so page goes from 1 to 2 and the next
                // load-more asks for page 2.
                page++
                datas?.addAll(list)
                view!!.relEmpty.visibility = View.GONE
            } else {
                // A page above 1 means earlier pages loaded, so an empty reply means there is no
                // more data. At page 1 nothing has loaded at all, so the empty view is shown
                // instead.
                if (page > 1) {
                    val msg = getString(R.string.pushmsg_center_no_more_msg)
                    ToastHelper.showMoreToast(msg)
                } else {
                    view!!.relEmpty.visibility = View.VISIBLE
                }
            }
            // Runs even for an empty reply, so a list that a refresh has just cleared is still
            // redrawn.
            prodAdapter()
        }
    }

    /**
     * 产品适配器
     */
    private fun prodAdapter() {
        // Once both exist only a notify is needed; the else branch builds the adapter and sets up
        // the RecyclerView.
        if (homeRecyAdapter != null && datas != null) {
            homeRecyAdapter?.notifyDataSetChanged()
        } else {
            homeRecyAdapter =
                object : BaseRecyAdapter<SpecialBean>(getContext0(), datas) {
                    override fun getLayoutViewId(viewType: Int): Int {
                        return R.layout.item_special
                    }

                    override fun convert(
                        viewHolder: BaseViewHolder,
                        entity: SpecialBean,
                        position: Int
                    ) {
                        // A null theme is shown as empty text.
                        viewHolder.setText(R.id.tvName, entity.theme ?: "")
                        viewHolder.setImage(
                            context,
                            AppConfig.toSafeName(entity.picPath),
                            R.mipmap.prod_pic,
                            R.id.imgProd
                        )
                    }
                }

            homeRecyAdapter?.setOnRecyclerViewItemClickListener(object :
                BaseRecyAdapter.OnItemClickListener {
                override fun onItemClick(view: View, position: Int) {
                    // A missing item or id counts as 0, which never meets the condition below.
                    val id = datas?.get(position)?.id ?: 0
                    // Only item id 1 while AppConfig.maxCount is 1 leads on; every other tap shows
                    // the activity_ends message.
                    if (AppConfig.maxCount == 1 && id == 1) {
                        toShareAct()
                    } else {
                        showToast(getString(R.string.activity_ends))
                    }
                }

            })

            val space = getDimen_(R.dimen.dp10).toInt()
            val mylinearLayoutManager = LinearLayoutManager(getContext0())

            view!!.swipe_target.addItemDecoration(
                DecorationLine(
                    getContext0(),
                    0,
                    0,
                    space,
                    0,
                    0,
                    R.color.c_EBF2F7,
                    false,
                    false
                )
            )
            view!!.swipe_target.setHasFixedSize(true)
            view!!.swipe_target.layoutManager = mylinearLayoutManager
            view!!.swipe_target.isFocusable = false
            view!!.swipe_target.isFocusableInTouchMode = false
            view!!.swipe_target.adapter = homeRecyAdapter
        }
    }

    private fun resetData() {
        // Creates the list on first use, otherwise empties it in place.
        if (datas == null) {
            datas = ArrayList()
        } else {
            datas?.clear()
        }
    }

    /**
     * 跳转到分享码界面
     */
    private fun toShareAct() {
        //判断是否已登录
        if (mPresenter?.isLogin() == true) {
            // A null or false result from isLogin counts as not logged in and leads to the login
            // screen.
            startActivity(Intent(getContext0(), ShareCodeActivity::class.java))
        } else {
            startActivity(Intent(getActivity0(), LoginFirstActivity::class.java))
        }
    }

}
