/*
 * Shows the user's collected posts and products in a three-column grid, loaded page by page
 * through CollectionPresenter. Pull-to-refresh restarts at page 1, and load-more, whether from a
 * pull-up or from scrolling to the bottom, requests the current page. The presenter answers
 * through collection() with a page plus the total count, deleteCollect() after a delete, and
 * requestFinish() to stop both spinners. An edit mode, toggled by the right title button, shows
 * per-item and select-all checkboxes and a bottom delete menu. The fields page, pullDown, datas,
 * isDelete and count are shared between these callbacks and the adapter's binding code.
 */
package com.talletor.ipole.ui.userinfo

import android.content.Intent
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.aspsine.swipetoloadlayout.OnLoadMoreListener
import com.aspsine.swipetoloadlayout.OnRefreshListener
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout
import com.talletor.base.ext.setVisible
import com.talletor.ipole.R
import com.talletor.ipole.base.BaseActivity
import com.talletor.ipole.base.BaseRecyAdapter
import com.talletor.ipole.base.BaseViewHolder
import com.talletor.ipole.bean.CollectBody
import com.talletor.ipole.bean.CollectListBean
import com.talletor.ipole.bean.EventRefresh
import com.talletor.ipole.global.AppConfig
import com.talletor.ipole.presenter.CollectionPresenter
import com.talletor.ipole.ui.post.PostDetailActivity
import com.talletor.ipole.ui.product.ProdDetailActivity
import com.talletor.ipole.ui.userinfo.view.CollectView
import com.talletor.ipole.utils.ScreenUtils
import com.talletor.ipole.utils.ToastHelper
import com.talletor.ipole.utils.UiUtils
import com.talletor.ipole.widget.nineview.RatioImageView
import org.greenrobot.eventbus.EventBus

/**
 * 收藏列表
 */
class CollectActivity : BaseActivity<CollectView, CollectionPresenter>(), CollectView {

    /**
     * The next page to request: reset to 1 on refresh and advanced only when a response brings
     * items, so after an empty page the next load-more asks for the same page again.
     */
    private var page = 1
    /**
     * Remembers whether the latest request was a refresh, so collection() knows whether to clear
     * the list before appending; every getData call overwrites it.
     */
    private var pullDown = false
    /**
     * Stays null until the first refresh response reaches resetData, and load-more pages are
     * appended to it afterwards.
     */
    private var datas: ArrayList<CollectListBean>? = null
    private var recyShopAdapter: BaseRecyAdapter<CollectListBean>? = null
    /**
     * Edit mode; the adapter reads it on every bind to show or hide each item's checkbox.
     */
    var isDelete = false
    /**
     * Total count from the server, lowered locally by deleteCollect and shown in the title.
     */
    private var count = 0

    override fun layoutResID(): Int {
        return R.layout.activity_collect
    }

    override fun loadPresenter(): CollectionPresenter {
        return CollectionPresenter()
    }

    override fun initView() {
        findViewById<TextView>(R.id.tvRight).text = getString(R.string.edit_post)
        findViewById<TextView>(R.id.tvEmpty1).text = getString(R.string.no_collection)
        findViewById<TextView>(R.id.tvEmpty2).text = getString(R.string.multi_collection_content)
        // The title starts at 0 and the empty placeholder stays visible until a response arrives.
        collectTotal(0)
    }


    /**
     * Puts the count into the title and shows the empty placeholder for any count of 0 or less.
     */
    private fun collectTotal(count: Int) {
        findViewById<TextView>(R.id.tvBarTitle).text = getString(R.string.collect_title, count)
        if (count > 0) {
            findViewById<LinearLayout>(R.id.relEmpty).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.relEmpty).visibility = View.VISIBLE
        }
    }

    override fun initData() {
        // The first load must be a refresh, since only a refresh creates datas; a load-more reply
        // arriving first would find datas null and append nothing.
        getData(true, true)
    }

    override fun initListener() {
        findViewById<TextView>(R.id.tvBack).setOnClickListener(this)
        findViewById<TextView>(R.id.tvRight).setOnClickListener(this)
        findViewById<TextView>(R.id.tvDelete).setOnClickListener(this)
        findViewById<CheckBox>(R.id.cbSelectAll).setOnClickListener(this)
        findViewById<SwipeToLoadLayout>(R.id.refreshLayout).setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh() {
                getData(true, false)
            }
        })
        findViewById<SwipeToLoadLayout>(R.id.refreshLayout).setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                getData(false, false)
            }
        })
        // When scrolling stops at the bottom, switching the layout into its loading-more state
        // requests the next page without a pull-up gesture.
        findViewById<RecyclerView>(R.id.swipe_target).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    //是否到达最底部
                    if (UiUtils.isScrolledToBottom(recyclerView)) {
                        val refreshLayout: SwipeToLoadLayout? = findViewById(R.id.refreshLayout)
                        if (refreshLayout != null) {
                            refreshLayout.isLoadingMore = true
                        }
                    }
                }
            }
        })
    }

    override fun requestFinish() {
        // Both indicators are cleared whichever kind of request finished.
        val refreshLayout: SwipeToLoadLayout? = findViewById(R.id.refreshLayout)
        if (refreshLayout != null) {
            refreshLayout.isRefreshing = false
        }
        if (refreshLayout != null) {
            refreshLayout.isLoadingMore = false
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.tvBack -> {
                finish()
            }
            R.id.tvRight -> {
                // Edit mode cannot be entered while nothing is loaded.
                if (datas == null || datas!!.isEmpty()) {
                    return
                }
                // The whole grid is rebound so every item's checkbox appears or disappears with
                // the mode.
                isDelete = !isDelete
                update(isDelete)
                setOrUpdateAdapter()
            }
            R.id.cbSelectAll -> {
                // Select-all copies its checked state onto every loaded item. Items loaded later
                // keep their own selection.
                val isChecked = findViewById<CheckBox>(R.id.cbSelectAll).isChecked
                datas?.forEach {
                    it.selected = isChecked
                }
                setOrUpdateAdapter()
            }
            R.id.tvDelete -> {
                if (datas == null || datas!!.isEmpty()) {
                    return
                }
                else{
                    // At least one item must be selected; otherwise a toast is shown and no dialog
                    // opens.
                    val selectData = datas!!.filter {
                        it.selected
                    }
                    if (selectData.isEmpty()){
                        showToast(getString(R.string.please_choose_first))
                        return
                    }
                }
                showDialog(
                    getString(R.string.prompt),
                    getString(R.string.delete_confirmation),
                    object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            // Runs only when the dialog is confirmed, and passes the whole loaded
                            // list rather than only the selected subset.
                            mPresenter?.deleteCollections(datas)
                        }
                    })
            }
        }
    }

    /**
     * Edit mode switches the right button to the complete text and shows the bottom menu; leaving
     * it restores the edit text and hides the menu.
     */
    private fun update(isDelete: Boolean) {
        if (isDelete) {
            findViewById<TextView>(R.id.tvRight).text = getString(R.string.complete)
            findViewById<RelativeLayout>(R.id.relMenu).setVisible(true)
            findViewById<RelativeLayout>(R.id.relMenu).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.tvRight).text = getString(R.string.edit_post)
            findViewById<RelativeLayout>(R.id.relMenu).setVisible(false)
            findViewById<RelativeLayout>(R.id.relMenu).visibility = View.GONE
        }
    }

    /**
     * Selected items are dropped locally instead of reloading, and the title uses the total count
     * minus the removed items. For example, a total of 20 with 3 selected gives a title of 17.
     */
    override fun deleteCollect(data: Any?) {
        // Stays 0 when nothing was loaded, so the title then shows 0 and the empty placeholder
        // appears.
        var size = 0
        if (datas != null && !datas!!.isEmpty()) {
            val selectData = datas!!.filter {
                it.selected
            }
            datas!!.removeAll(selectData)
            count -= selectData.size
            size = count
        } else {
            resetData()
        }
        // Every delete response leaves edit mode and unchecks select-all, so the grid rebinds
        // without checkboxes.
        isDelete = false
        setOrUpdateAdapter()
        collectTotal(size)
        update(false)
        findViewById<CheckBox>(R.id.cbSelectAll).isChecked = false
        // Posts an EventRefresh on the default bus for any subscriber that shows collected posts.
        EventBus.getDefault().post(EventRefresh(1, "refreshPost", "取消收藏"))
    }

    private fun getData(pullDown: Boolean, isLoading: Boolean) {
        this.pullDown = pullDown
        if (pullDown) {
            // Only a refresh rewinds the page; load-more keeps the current page, which
            // collection() advances.
            page = 1
        }
        mPresenter?.loadCollections(page, isLoading)
    }

    override fun collection(data: CollectBody?) {
        if (data == null) {
            return
        }
        // A missing count counts as 0, and the title is updated before the list is handled.
        count = data.count ?: 0
        collectTotal(count)
        val list = data.list
        // A null list leaves the loaded items untouched, even on a refresh.
        if (list != null) {
            if (pullDown) {
                resetData()
            }
            if (list.isNotEmpty()) {
                // For example, page 1 with 12 items moves page to 2, and the next load-more asks
                // for 2. If that page is empty, a no-more toast appears and page stays 2. An empty
                // first page keeps page at 1 and shows the placeholder.
                page++
                datas?.addAll(list)
                findViewById<LinearLayout>(R.id.relEmpty).visibility = View.GONE
            } else {
                if (page > 1) {
                    ToastHelper.showToast(getString(R.string.pushmsg_center_no_more_msg))
                } else {
                    findViewById<LinearLayout>(R.id.relEmpty).visibility = View.VISIBLE
                }
            }
            setOrUpdateAdapter()
        }
    }

    /**
     * 设置或者更新显示数据
     */
    private fun setOrUpdateAdapter() {
        // The adapter is built on the first non-empty data and only notified after that, so an
        // empty first response leaves the grid without an adapter.
        if (recyShopAdapter == null) {
            if (datas == null || datas!!.isEmpty()) {
                return
            }
            // Cells are square: a third of the screen width minus twice one dp. For example, a
            // 1080 px screen where dp1 is 3 px gives 360 - 6 = 354 px.
            val spacing = getDimen_(R.dimen.dp1) * 2
            val itemWidth = (ScreenUtils.getScreenWidth() / 3 - spacing).toInt()
            recyShopAdapter = object : BaseRecyAdapter<CollectListBean>(getContext0(), datas) {
                override fun convert(
                    viewHolder: BaseViewHolder,
                    entity: CollectListBean,
                    index: Int
                ) {
                    // A goodsId of 0 or null marks a post; any other value marks a product,
                    // matching the routing in toDetail.
                    var goodsId = entity.goodsId ?: 0
                    val view = viewHolder.getView<RatioImageView>(R.id.imageView)
                    val layoutParams = view.layoutParams
                    layoutParams.width = itemWidth
                    layoutParams.height = itemWidth
                    view.setClickEffect(true)
                    viewHolder.setImage(
                        getContext0(),
                        AppConfig.toSafeText(entity.headPic),
                        R.mipmap.header,
                        R.id.imageView
                    )
                    viewHolder.setVisibility(
                        R.id.cbSelect,
                        if (isDelete) View.VISIBLE else View.GONE
                    )
                    viewHolder.setChecked(R.id.cbSelect, entity.selected)
                    // For posts the label shows, checked, only when morePic is true; products
                    // always show it unchecked.
                    if (goodsId == 0) {
                        if (entity.morePic == true) {
                            viewHolder.setChecked(R.id.cbLabel, true)
                            viewHolder.setVisibility(R.id.cbLabel, View.VISIBLE)
                        } else {
                            viewHolder.setVisibility(R.id.cbLabel, View.GONE)
                        }
                    } else {
                        viewHolder.setChecked(R.id.cbLabel, false)
                        viewHolder.setVisibility(R.id.cbLabel, View.VISIBLE)
                    }
                    // With three columns, indices 2, 5, 8 and so on end a row, so their right
                    // spacer is hidden.
                    if ((index % 3) == 2) {
                        viewHolder.setVisibility(R.id.sRight, View.GONE)
                    } else {
                        viewHolder.setVisibility(R.id.sRight, View.VISIBLE)
                    }
                }

                override fun getLayoutViewId(index: Int): Int {
                    return R.layout.item_collect_grid
                }
            }
            // Only the image and the checkbox inside an item react to clicks.
            recyShopAdapter?.setOnViewInItemClickListener(object : BaseRecyAdapter.OnItemChildClickListener {
                override fun onItemChildClick(v: View, position: Int) {
                    when (v.id) {
                        R.id.imageView -> {
                            toDetail(position)
                        }
                        R.id.cbSelect->{
                            // Toggles one item, rebinds just that position, then checks select-all
                            // only if every loaded item is now selected.
                            val collectBean = datas?.get(position) ?: return
                            collectBean.selected = !collectBean.selected
                            recyShopAdapter?.notifyItemChanged(position,1)
                            var isAll = true
                            datas?.forEach {
                                if (!it.selected) {
                                    isAll = false
                                    return@forEach
                                }
                            }
                            findViewById<CheckBox>(R.id.cbSelectAll).isChecked = isAll
                        }
                    }
                }
            }, R.id.imageView, R.id.cbSelect)
            // The three columns match the thirds used for itemWidth and the index % 3 spacer rule.
            val gridLayoutManager = GridLayoutManager(getContext0(), 3)
            findViewById<RecyclerView>(R.id.swipe_target).layoutManager = gridLayoutManager
            findViewById<RecyclerView>(R.id.swipe_target).setHasFixedSize(true)
            findViewById<RecyclerView>(R.id.swipe_target).isFocusable = false
            findViewById<RecyclerView>(R.id.swipe_target).isFocusableInTouchMode = false
            findViewById<RecyclerView>(R.id.swipe_target).adapter = recyShopAdapter
        } else {
            recyShopAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * 重置data数据
     */
    private fun resetData() {
        // Once the list exists it is cleared in place rather than replaced.
        if (datas == null) {
            datas = ArrayList()
        } else {
            datas?.clear()
        }
    }

    private fun toDetail(position: Int) {
        val bean = datas?.get(position)
        if (bean != null) {
            val postId = bean.postId
            var goodsId = bean.goodsId
            // A null or 0 goodsId opens the post detail with postId; any other value opens the
            // product detail with goodsId.
            if (goodsId == null || goodsId == 0) {
                startActivity(Intent(getActivity0(), PostDetailActivity::class.java).putExtra("postId", postId))
            } else {
                startActivity(Intent(getActivity0(), ProdDetailActivity::class.java).putExtra("goodsId", goodsId))
            }
        }
    }
}
