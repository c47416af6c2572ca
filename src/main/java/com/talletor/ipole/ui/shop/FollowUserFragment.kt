/*
 * Shows a paged, searchable list of the users a given user follows, with a follow toggle on each
 * row. Every load goes through loadProdData or followSearch to the presenter under the tag
 * "followSearch". The reply comes back in backData, which replaces or extends datas, advances page
 * and calls prodAdapter. prodAdapter builds the adapter, search header and list decoration once,
 * the first time data is non-empty, and after that only notifies the adapter. pullDown, page and
 * keyWord are shared between requests and replies, so each reply is handled with the flags of the
 * most recent request.
 */
package com.talletor.ipole.ui.shop

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import com.aspsine.swipetoloadlayout.OnLoadMoreListener
import com.aspsine.swipetoloadlayout.OnRefreshListener
import com.talletor.ipole.R
import com.talletor.ipole.presenter.FollowPresenter
import com.talletor.ipole.base.BaseFragment
import com.talletor.ipole.base.BaseRecyAdapter
import com.talletor.ipole.base.BaseView
import com.talletor.ipole.base.BaseViewHolder
import com.talletor.ipole.bean.EventRefresh
import com.talletor.ipole.bean.FollowBean
import com.talletor.ipole.global.AppConfig
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.listener.ResultCallback
import com.talletor.ipole.utils.DecorationLine_follow
import com.talletor.ipole.utils.ToastHelper
import com.talletor.ipole.utils.UiUtils
import kotlinx.android.synthetic.main.fragment_popular.*

import org.greenrobot.eventbus.Subscribe

class FollowUserFragment : BaseFragment<BaseView, FollowPresenter>() {

    /**
     * Backing list handed to the adapter; backData fills it in place, and the adapter is then
     * notified.
     */
    private var datas: ArrayList<FollowBean>? = null
    private var recyAdapter: BaseRecyAdapter<FollowBean>? = null
    /**
     * Set on every request; it tells backData whether the reply replaces the list or is appended
     * to it.
     */
    private var pullDown = false
    private var needDialog = false
    /**
     * Next page to request; it starts at 1 and grows only after a non-empty reply.
     */
    private var page = 1
    /**
     * True when the listed user is the presenter's own user; in that case no row shows a follow
     * box.
     */
    private var isMe = false
    private var userId: Int? = 0
    /**
     * Current search term; it is kept after a search, so later refreshes and load-more stay
     * filtered by it.
     */
    private var keyWord = ""


    override fun refreshData(isRefresh: Boolean) {
        // Requests that arrive before the views exist are ignored, because a load ends up touching
        // refreshLayout and the list.
        if (isViewCreated && isRefresh) {
            loadProdData(true, false)
        }
    }

    override fun registerEventBus(): Boolean {
        // Opts this fragment into event bus registration, which eventRefresh depends on.
        return true
    }

    override fun onNetworkLazyLoad() {
    }

    override fun loadPresenter(): FollowPresenter = FollowPresenter()

    override fun createView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Reuses the view inflated earlier instead of inflating a second copy.
        if (main_layout == null) {
            main_layout = inflater?.inflate(R.layout.fragment_popular, container, false)
        }
        return main_layout
    }

    override fun initView() {
        tvEmpty1.text  = getString(R.string.the_user_concerned_is_empty)
        tvEmpty2.text = getString(R.string.pay_more_attention_to_several_users)
        // A missing "userId" argument falls back to 0.
        userId = arguments?.getInt("userId", 0) ?: 0

        isMe = userId == mPresenter?.userId
    }

    override fun initData() {
        // Only the first load shows a progress dialog; pull refreshes and load-more run without
        // one.
        loadProdData(true, true)
    }

    override fun initListener() {
        refreshLayout.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh() {
                loadProdData(true, false)
            }
        })
        refreshLayout.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                loadProdData(false, false)
            }
        })

        swipe_target.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Starts load-more once scrolling stops at the bottom, putting refreshLayout into
                // the state a pull-up would.
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && UiUtils.isScrolledToBottom(recyclerView)
                        && refreshLayout != null) {
                    refreshLayout.isLoadingMore = true
                }
            }
        })
    }

    override fun onClick(view: View) {

    }

    override fun requestFinish() {
        // Both indicators are cleared, whichever kind of request just ended.
        refreshLayout?.isRefreshing = false
        refreshLayout?.isLoadingMore = false
    }

    /**
     * Stores both flags for backData to read, then requests the page with the current keyWord.
     */
    private fun loadProdData(pullDown: Boolean, needDialog: Boolean) {
        this.pullDown = pullDown
        this.needDialog = needDialog
        // A pull refresh restarts at page 1; load-more keeps the page that backData advanced.
        if (pullDown) page = 1
        userId?.let { mPresenter?.loadFollowsByUser("followSearch", it, keyWord, page, needDialog) }
    }

    /**
     * Serialises replies so two arriving together cannot interleave their list and page updates.
     */
    @Synchronized
    override fun <T> backData(methodType: String, t: T) {
        when (methodType) {
            "followSearch" -> {
                // A null reply leaves the list and page as they were.
                if (t == null) return
                val list = t as ArrayList<FollowBean>
                // The list is cleared before the empty check, so a refresh or search with no
                // results leaves an empty list.
                if (pullDown) resetData()
                // Example: page 1 returns 10 rows, so page becomes 2. If the page 2 request then
                // returns nothing, page stays 2 and the toast reports no more. An empty first page
                // shows relEmpty instead.
                if (list.isNotEmpty()) {
                    page++
                    this.datas?.addAll(list)
                    relEmpty.visibility = View.GONE
                } else if (page > 1) {
                    ToastHelper.showMoreToast(getString(R.string.pushmsg_center_no_more_msg))
                } else {
                    relEmpty.visibility = View.VISIBLE
                }
                prodAdapter()
            }
        }
    }

    private fun prodAdapter() {
        if (recyAdapter == null) {
            // No adapter is built while there is no data, so the search header also appears only
            // after the first non-empty reply.
            if (this.datas == null || this.datas?.isEmpty() == true) return
            recyAdapter = object : BaseRecyAdapter<FollowBean>(getContext0(), datas) {
                override fun convert(viewHolder: BaseViewHolder, entity: FollowBean, pos: Int) {
                    val imgUrl = AppConfig.toSafeString(entity.headPic)
                    val id = entity.id
                    var title = entity.name
                    // A null name or description is shown as empty text, and an empty description
                    // hides its line.
                    if (title == null) {
                        title = ""
                    }
                    var desc = entity.desc

                    if (desc == null) {
                        desc = ""
                    }
                    viewHolder.setText(R.id.tvNick, title)
                    viewHolder.setText(R.id.tvContent, desc)
                    viewHolder.setVisibility(R.id.tvContent, if (desc.length === 0) View.GONE else View.VISIBLE)
                    viewHolder.setImage(context, imgUrl, R.mipmap.header, R.id.ivHead)
                    // cbFollow1 is always hidden. cbFollow is hidden on the user's own list and on
                    // the row for the presenter's user; otherwise it shows hasFollowed.
                    if (isMe) {
                        viewHolder.setVisibility(R.id.cbFollow1,View.GONE)
                        viewHolder.setVisibility(R.id.cbFollow,View.GONE)
                    } else {
                        viewHolder.setVisibility(R.id.cbFollow1,View.GONE)
                        if (id == mPresenter?.userId) {
                            viewHolder.setVisibility(R.id.cbFollow,View.GONE)
                        }else{
                            viewHolder.setVisibility(R.id.cbFollow,View.VISIBLE)
                            viewHolder.setChecked(R.id.cbFollow,entity.hasFollowed == true)
                        }
                    }
                }

                override fun getLayoutViewId(viewType: Int): Int {
                    return R.layout.item_follow_main
                }
            }
            recyAdapter?.setOnViewInItemClickListener(object : BaseRecyAdapter.OnItemChildClickListener {
                override fun onItemChildClick(v: View, position: Int) {
                    when (v.id) {
                        R.id.cbFollow -> {

                            datas?.let {
                                // The follow state is read before the request. The callback stores
                                // the inverted state only when resultCode is 1, otherwise it
                                // restores the old state, then redraws that row either way.
                                val data1 = datas?.get(position) ?: return
                                val id1 = data1.id ?: 0
                                val checked = data1.hasFollowed == true
                                val data = data1
                                mPresenter?.fetchByTarget(id1, "user", !checked, object : ResultCallback<String> {
                                    override fun callBack(resultCode: Int, msg: String?) {
                                        val isFollowed = !checked
                                        data.hasFollowed = if (resultCode == 1) isFollowed else checked
                                        // +1 skips the search header row
                                        recyAdapter?.notifyItemChanged(position + 1)
                                    }

                                })
                            }

                        }
                        R.id.llUserListItem -> {
                            datas?.let {
                                val data = datas?.get(position)
                                val id1 = data?.id ?: 0
                                // Rows without a positive id do not open the detail page.
                                if (id1 > 0) {
                                    mPresenter?.toUserDetail(id1)
                                }

                            }

                        }
                    }
                }

            }, R.id.llUserListItem, R.id.cbFollow, R.id.cbFollow1)
            val searchView = LayoutInflater.from(getContext0()).inflate(R.layout.item_follow_search, refreshLayout, false)
            val search = searchView.findViewById<EditText>(R.id.search_box)
            val tvSearch = searchView.findViewById<TextView>(R.id.tvSearch)
            // The keyboard search action and the tvSearch button both trim the text and run the
            // same search.
            UiUtils.setOnSearchListener(search, object : KeyWordListener<EditText> {
                override fun accept(data: EditText) {
                    val keyWord = search.text.toString().trim()
                    followSearch(keyWord)
                    hideSoftKeyboard()
                }
            })
            if (tvSearch != null) {
                tvSearch.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        hideSoftKeyboard()
                        val keyWord = search.text.toString().trim()
                        followSearch(keyWord)
                    }
                })
            }
            recyAdapter!!.addHeaderView(searchView)
            val divider = getDimen_(R.dimen.dp60).toInt()
            val layoutManager = LinearLayoutManager(getContext0())
            // Decoration and layout manager are set inside this one-time branch, so the decoration
            // is never added twice.
            swipe_target.addItemDecoration(DecorationLine_follow(getContext0(),
                    divider, 0, 1, R.color.c_white, R.color.c_white,
                    R.color.c_dddddd, false, false))
            swipe_target.setHasFixedSize(true)
            swipe_target.layoutManager = layoutManager
            swipe_target.adapter = recyAdapter
        } else {
            // Later replies reuse the existing adapter, which was given this same datas list.
            recyAdapter?.notifyDataSetChanged()
        }

    }

    private fun resetData() {
        // datas starts as null and the first reset creates it. Later resets clear it in place, so
        // it stays the list object passed to the adapter.
        if (datas == null)
            datas = ArrayList()
        else
            datas?.clear()
    }

    private fun followSearch(keyWord: String) {
        // Unlike loadProdData, this leaves needDialog as it was and always asks for a dialog. It
        // also stores the keyword for later pages.
        page = 1
        this.keyWord = keyWord
        pullDown = true
        userId?.let {
            mPresenter?.loadFollowsByUser("followSearch", it, keyWord, page, true)
        }

    }


    override fun onResume() {
        super.onResume()
        // needToRefresh is set by eventRefresh, so the reload waits until the fragment next
        // resumes. The counter is decremented so that reload happens once.
        if (needToRefresh > 0) {
            needToRefresh--
            loadProdData(true, false)
        }
    }

    @Subscribe
    fun eventRefresh(info: EventRefresh) {
        // Only the "refreshUserInfo" event marks the list as stale; all other values are ignored.
        if (info.refresh == "refreshUserInfo") {
            needToRefresh = 1
        }
    }
}
