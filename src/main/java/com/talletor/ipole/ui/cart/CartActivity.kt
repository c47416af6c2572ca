/*
 * Shows a pull-to-refresh, load-more list of HomeBean entries under a search header, each row
 * showing a nickname and avatar and opening ProdDetailActivity when tapped. getData records
 * whether the next result comes from a pull-down and resets the page counter on one. backData then
 * receives the "homeProd" list, clears the stored list on a pull-down, appends the batch and calls
 * prodAdapter. prodAdapter builds the adapter and sets up the RecyclerView on the first non-empty
 * batch, and on later calls only refreshes it. The pullDown flag, page counter and homeDatas list
 * are shared by these steps, so getData's flags decide how the next backData treats its batch.
 */
package com.talletor.ipole.ui.cart

import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import com.aspsine.swipetoloadlayout.OnLoadMoreListener
import com.aspsine.swipetoloadlayout.OnRefreshListener
import com.talletor.ipole.R
import com.talletor.ipole.base.BaseActivity
import com.talletor.ipole.base.BaseRecyAdapter
import com.talletor.ipole.base.BaseView
import com.talletor.ipole.base.BaseViewHolder
import com.talletor.ipole.bean.HomeBean
import com.talletor.ipole.global.AppConfig
import com.talletor.ipole.presenter.FollowPresenter
import com.talletor.ipole.ui.product.ProdDetailActivity
import com.talletor.ipole.utils.DecorationLine
import com.talletor.ipole.utils.ToastHelper
import com.talletor.ipole.utils.UiUtils
import kotlinx.android.synthetic.main.activity_cart.*

class CartActivity : BaseActivity<BaseView, FollowPresenter>() {

    override fun loadPresenter(): FollowPresenter? = FollowPresenter()

    override fun layoutResID(): Int = R.layout.activity_cart

    override fun initView() {
        tvBarTitle.text = String.format(getString(R.string.shopping_cart_title), 3)
    }

    override fun initData() {
        getData(true, false)
    }

    override fun initListener() {
        tvBack.setOnClickListener(this)

        // The spinner is cleared after a fixed 800 ms, whether or not backData has arrived by
        // then. The delayed callback checks refreshLayout before touching it because it runs
        // later.
        refreshLayout.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh() {
                //下拉刷新
                getData(true, false)
                refreshLayout.postDelayed({
                    if (refreshLayout != null) {
                        refreshLayout.isRefreshing = false
                    }
                }, 800)
            }
        })

        // Passes pullDown as false, so backData appends to the existing list instead of clearing
        // it. The loading indicator is likewise reset after 800 ms.
        refreshLayout.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                getData(false, false)
                refreshLayout.postDelayed({
                    if (refreshLayout != null) {
                        refreshLayout.isLoadingMore = false
                    }
                }, 800)
            }
        })

        swipe_target.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Only once scrolling has settled at the bottom does this put the layout into its
            // loading-more state, the same state the load-more listener above ends.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                //如果到达底部就加载更多
                if (newState == RecyclerView.SCROLL_STATE_IDLE && UiUtils.isScrolledToBottom(recyclerView))
                    if (refreshLayout != null) {
                        refreshLayout.isLoadingMore = true
                    }
            }
        })
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.tvBack -> {
                finish()
            }
        }
    }

    private var pullDown: Boolean = false // 记录是不是下拉
    private var needDialog: Boolean = false // 是否需要加载框
    private var page = 1
    // On a pull-down, page goes back to 1 so paging restarts. The two flags are kept in fields for
    // backData to read.
    private fun getData(pullDown: Boolean, needDialog: Boolean) {
        this.pullDown = pullDown
        this.needDialog = needDialog
        if (pullDown) page = 1
    }

    // Backing list given to the adapter. resetData creates it on the first pull-down and clears it
    // on later ones.
    private var homeDatas: ArrayList<HomeBean>? = null
    // Synchronized on the activity, so the reset and append for one result finish before another
    // result is handled.
    @Synchronized
    override fun <T> backData(method_type: String, t: T) {
        when (method_type) {
            "homeProd" -> { // 加载首页商品列表
                // A pull-down result replaces the list rather than extending it.
                if (pullDown) resetData()
                val url = t as ArrayList<HomeBean>
                if (url.isNotEmpty()) {
                    // After a successful batch, page is one more than the number of batches
                    // received since the last reset.
                    ++page
                    homeDatas!!.addAll(url)
                    prodAdapter()
                } else {
                    homeRecyAdapter?.notifyDataSetChanged()
                    // Example: starting at 1, a non-empty batch raises page to 2, and a later
                    // empty batch leaves it at 2, so the "no more" toast shows. An empty first
                    // batch leaves page at 1 and shows no toast.
                    if (page != 1) {
                        val nomore = getString(R.string.pushmsg_center_no_more_msg)
                        ToastHelper.showMoreToast(nomore)
                    }
                }
            }
        }
    }

    private var homeRecyAdapter: BaseRecyAdapter<HomeBean>? = null
    private fun prodAdapter() {
        // Setup runs only on a non-empty list. If the first list is empty, homeRecyAdapter stays
        // null and a later batch retries the setup.
        if (homeRecyAdapter == null) {
            if (homeDatas != null && homeDatas!!.isNotEmpty()) {
                homeRecyAdapter = object : BaseRecyAdapter<HomeBean>(getContext0(), homeDatas) {
                    override fun convert(holder: BaseViewHolder, entity: HomeBean, position: Int) {
                        entity.commonFriends
                        val name = entity.userName ?: ""
                        holder.setText(R.id.tvNikeName, name)
                        // 头像
                        val mContext = context
                        // The avatar URL goes through AppConfig.toSafeText, and R.mipmap.header is
                        // shown until it loads.
                        val url = AppConfig.toSafeText(entity.headPic)
                        val placeHolder = R.mipmap.header
                        holder.setImage(mContext, url, placeHolder, R.id.imgHeader)
                    }

                    override fun getLayoutViewId(position: Int): Int {
                        return R.layout.item_follow_main
                    }
                }
                homeRecyAdapter!!.setOnRecyclerViewItemClickListener(object : BaseRecyAdapter.OnItemClickListener {
                    override fun onItemClick(view: View, position: Int) {
                        // The tapped row's postId is sent to the detail screen as the goodsId
                        // extra.
                        val postId = homeDatas!![position].postId
                        val intent = Intent(getActivity0(), ProdDetailActivity::class.java)
                        intent.putExtra("goodsId", postId)
                        startActivity(intent)
                    }
                })
                // 添加头部搜索栏
                val view = LayoutInflater.from(getContext0()).inflate(R.layout.item_follow_fan_search, refreshLayout, false)
                homeRecyAdapter!!.addHeaderView(view)
                // 添加间隔
                val h = getDimen_(R.dimen.dp10).toInt()
                val v = getDimen_(R.dimen.dp1).toInt()
                val mLayoutManager = LinearLayoutManager(getContext0())
                val itemDecoration = DecorationLine(getContext0(), h, h, v, 0, 0,R.color.c_EBF2F7,false,false)
                swipe_target.addItemDecoration(itemDecoration)
                swipe_target.setHasFixedSize(true)
                swipe_target.layoutManager = mLayoutManager
                swipe_target.isFocusable = false
                swipe_target.isFocusableInTouchMode = false
                swipe_target.adapter = homeRecyAdapter
            }
        } else {
            homeRecyAdapter?.notifyDataSetChanged()
        }
    }

    // Once the list exists it is cleared rather than replaced, so it stays the same instance the
    // adapter was built with.
    private fun resetData() {
        if (homeDatas == null) {
            homeDatas = ArrayList()
        } else {
            homeDatas?.clear()
        }
    }
}
