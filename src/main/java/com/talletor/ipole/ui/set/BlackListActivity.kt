/*
 * Shows the blacklist in a RecyclerView with pull-to-refresh, and the list can be edited to remove
 * users. The first load shows progress and refreshes do not. The presenter answers through
 * blacklist, which refills the shared datas list in place and then builds or refreshes the
 * adapter. tvRight switches edit mode, which reveals the row checkboxes and the bottom menu. Row
 * taps and select-all mark BlackListUserBean.selected. tvDelete confirms through a dialog before
 * calling removeBlacklisted. removeBlack then drops the selected entries and leaves edit mode.
 */
package com.talletor.ipole.ui.set

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import com.aspsine.swipetoloadlayout.OnRefreshListener
import com.talletor.base.ext.setVisible
import com.talletor.ipole.R
import com.talletor.ipole.presenter.BlacklistPresenter
import com.talletor.ipole.base.BaseActivity
import com.talletor.ipole.base.BaseRecyAdapter
import com.talletor.ipole.base.BaseViewHolder
import com.talletor.ipole.bean.BlackListUserBean
import com.talletor.ipole.global.AppConfig
import com.talletor.ipole.ui.set.contract.BlacklistView
import com.talletor.ipole.utils.UiUtils
import kotlinx.android.synthetic.main.activity_black_list.*

import java.util.ArrayList

class BlackListActivity : BaseActivity<BlacklistView, BlacklistPresenter>(), BlacklistView {
    override fun loadPresenter(): BlacklistPresenter? {
        return BlacklistPresenter()
    }

    /**
     * Built once, on the first call that finds datas non-empty, and reused after that.
     */
    private var recyShopAdapter: BaseRecyAdapter<BlackListUserBean>? = null
    /**
     * 删除->选择
     */
    private var isDelete: Boolean = false
    /**
     * 是否显示编辑菜单
     */
    private var isShow: Boolean = false

    /**
     * Stays null until the first resetData. The adapter holds this same ArrayList, so it must be
     * changed in place and never reassigned once the adapter exists.
     */
    private var datas: ArrayList<BlackListUserBean>? = null
    override fun layoutResID(): Int {
        return R.layout.activity_black_list
    }

    override fun initView() {
        tvRight.text = getString(R.string.edit_post)
        tvBarTitle.text = getString(R.string.blacklist)
        //加载更多失能
        refreshLayout.isLoadMoreEnabled = false
    }

    /**
     * The first load shows a progress indicator, while pull-to-refresh at onRefresh passes false.
     */
    override fun initData() {
        getData(true)
    }

    override fun initListener() {
        tvBack.setOnClickListener(this)
        tvRight.setOnClickListener(this)
        tvDelete.setOnClickListener(this)
        cbSelectAll.setOnClickListener(this)
        refreshLayout.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh() {
                getData(false)
            }
        })
        // 添加滚动监听
        swipe_target.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // When scrolling stops with the list at its bottom, this asks the layout to start
            // loading more.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (RecyclerView.SCROLL_STATE_IDLE == newState) {
                    // 判断是否滚动到底部
                    if (UiUtils.isScrolledToBottom(recyclerView)) {
                        if (refreshLayout != null) {
                            //触发列表的加载更多事件
                            refreshLayout.setLoadingMore(true)
                        }
                    }
                }
            }
        })
    }

    /**
     * Stops both the refresh and the load-more indicators, whichever one was running.
     */
    override fun requestFinish() {
        if (null != refreshLayout) {
            //结束刷新
            refreshLayout.setRefreshing(false)
        }
        if (null != refreshLayout) {
            //结束加载更多
            refreshLayout.setLoadingMore(false)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvBack -> finish()
            R.id.tvRight -> {
                // The local copy lets the null and empty checks apply. Edit mode cannot be opened
                // while there are no entries.
                val data = datas
                if (null == data || data.isEmpty()) return
                // isShow always follows isDelete here, so the menu and the checkboxes switch
                // together.
                isDelete = !isDelete
                isShow = isDelete
                update()
                // A full rebind is needed because checkbox visibility is decided in convert from
                // isDelete.
                setOrUpdateAdapter()
            }
            R.id.tvDelete -> {
                val data = datas
                if (null == data || data.isEmpty()) return
                // datas is read when the dialog is confirmed, and the whole list goes to the
                // presenter with each entry's selected flag, not only the selected entries.
                showDialog(getString(R.string.prompt), getString(R.string.confirm_removal), View.OnClickListener { mPresenter?.removeBlacklisted(datas) })
            }
            R.id.cbSelectAll -> {
                // The checkbox has already flipped itself by the time this runs, so every entry is
                // set to its new state.
                val isChecked = cbSelectAll.isChecked
                datas?.let {
                    for (item in it) {
                        item.selected = isChecked
                    }
                }
                setOrUpdateAdapter()
            }
        }
    }

    private fun update() {
        if (isShow) {
            tvRight.text = getString(R.string.complete)
            relMenu.setVisible(true)
            relMenu.visibility = View.VISIBLE
        } else {
            tvRight.text = getString(R.string.edit_post)
            relMenu.setVisible(false)
            relMenu.visibility = View.GONE
        }
    }

    /**
     * The message is ignored. With a null or empty list, resetData just leaves an empty list.
     * Otherwise entries marked selected are removed; for example, [A selected, B, C selected]
     * becomes [B].
     */
    override fun removeBlack(message: String?) {
        datas?.let {
            if (it.isEmpty()) {
                resetData()
            } else {
                // Collecting the matches into a separate list first avoids changing datas while it
                // is being iterated.
                val list = it.filter { item -> item.selected }
                datas?.removeAll(list)
            }
        } ?: resetData()
        // isDelete is cleared before the rebind so the rows come back without checkboxes, and then
        // the menu and select-all are reset.
        isDelete = false
        setOrUpdateAdapter()
        isShow = false
        update()
        cbSelectAll.isChecked = false
    }

    private fun getData(isShowProgress: Boolean) {
        mPresenter?.loadBlacklist(isShowProgress)
    }

    override fun blacklist(datas: List<BlackListUserBean>?) {
        // The list is cleared in place rather than replaced, so the list object handed to the
        // adapter stays the same. An empty or null result leaves it empty, so a refresh that
        // finds nothing shows an empty list.
        resetData()
        if (!datas.isNullOrEmpty()) this.datas?.addAll(datas)
        setOrUpdateAdapter()
    }

    /**
     * While no adapter exists, a null or empty datas returns early, so an empty first load leaves
     * the RecyclerView without an adapter. After the adapter is created, every call only runs
     * notifyDataSetChanged.
     */
    private fun setOrUpdateAdapter() {
        if (recyShopAdapter == null) {
            if (datas == null) return
            if (datas.isNullOrEmpty()) return
            recyShopAdapter = object : BaseRecyAdapter<BlackListUserBean>(
                    getContext0(), datas
            ) {

                override fun convert(viewHolder: BaseViewHolder, entity: BlackListUserBean, position: Int) {
                    viewHolder.setImage(
                            getContext0(),
                            AppConfig.toSafeText(entity.headPic),
                            R.mipmap.header,
                            R.id.imageView
                    )
                    // Visibility is read from isDelete at bind time, which is why mode changes
                    // trigger a full rebind.
                    viewHolder.setVisibility(R.id.cbSelect, if (isDelete) View.VISIBLE else View.GONE)
                    viewHolder.setChecked(R.id.cbSelect, entity.selected)
                    // A null user name is shown as empty text.
                    viewHolder.setText(R.id.tvName, entity.userName ?: "")
                }

                override fun getLayoutViewId(position: Int): Int {
                    return R.layout.item_black_list
                }
            }

            // The listener is attached to the llDetail and cbSelect child views of each row.
            recyShopAdapter?.setOnViewInItemClickListener(object :
                    BaseRecyAdapter.OnItemChildClickListener {

                override fun onItemChildClick(v: View, position: Int) {

                    val data = datas?.get(position) ?: return
                    when (v.id) {
                        R.id.cbSelect, R.id.llDetail -> {
                            // Taps are ignored outside edit mode.
                            if (!isShow) return
                            data.selected = !data.selected
                            // Only the tapped row is rebound.
                            recyShopAdapter?.notifyItemChanged(position, 1)
                            // Select-all is checked only when every entry is selected; for
                            // example, 3 entries with 2 selected leave it unchecked.
                            var isSelected = true
                            datas?.let {
                                for (item in it) {
                                    if (!item.selected) isSelected = false
                                }
                            }
                            cbSelectAll.isChecked = isSelected
                        }
                    }
                }
            }, R.id.llDetail, R.id.cbSelect)

            val layoutManager = LinearLayoutManager(getContext0())
            swipe_target.layoutManager = layoutManager
            swipe_target.setHasFixedSize(true)
            swipe_target.isFocusable = false
            swipe_target.isFocusableInTouchMode = false
            swipe_target.adapter = recyShopAdapter
        } else {
            recyShopAdapter?.notifyDataSetChanged()
        }
    }

    private fun resetData() {
        // Clears the existing list so the adapter keeps the same reference, and creates a new list
        // only when there is none yet.
        datas?.let { it.clear() } ?: let { datas = ArrayList() }
    }
}
