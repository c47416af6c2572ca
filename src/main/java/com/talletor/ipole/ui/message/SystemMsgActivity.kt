/*
 * Shows a paged list of "mentioned you" messages that AtMessagePresenter loads under the key
 * "atMe", with pull-to-refresh and load-more on a SwipeToLoadLayout. getData records whether a
 * request is a refresh and which page to ask for. backData takes the result, clears the list first
 * when it is a refresh, appends the rows and advances the page. setAdapter then builds the
 * RecyclerView adapter once and afterwards only notifies it. Each row makes the sender name a
 * clickable span that opens that user through the presenter, and child clicks open the profile or
 * the post detail.
 */
package com.talletor.ipole.ui.message

import android.content.Context
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView

import com.aspsine.swipetoloadlayout.OnLoadMoreListener
import com.aspsine.swipetoloadlayout.OnRefreshListener
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout
import com.talletor.ipole.R
import com.talletor.ipole.presenter.AtMessagePresenter
import com.talletor.ipole.base.BaseActivity
import com.talletor.ipole.base.BaseRecyAdapter
import com.talletor.ipole.base.BaseView
import com.talletor.ipole.base.BaseViewHolder
import com.talletor.ipole.bean.MsgListBean
import com.talletor.ipole.global.AppConfig
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.ui.post.PostDetailActivity
import com.talletor.ipole.utils.DateFormatter
import com.talletor.ipole.utils.TextHelper
import com.talletor.ipole.utils.ToastHelper
import com.talletor.ipole.utils.UiUtils

class SystemMsgActivity : BaseActivity<BaseView, AtMessagePresenter>() {

    /**
     * Null until the first result arrives. resetData creates it, and the adapter keeps this same
     * instance.
     */
    private var datas: ArrayList<MsgListBean>? = null
    private var recyAdapter: BaseRecyAdapter<MsgListBean>? = null
    /**
     * The next page to request, counting from 1. A refresh resets it to 1, and it grows only when
     * a page returns rows.
     */
    private var page = 1
    /**
     * Set while a refresh is pending so backData knows whether to clear the list first.
     */
    private var pullDown = false
    /**
     * Stored by getData and passed to the presenter. Nothing else reads it.
     */
    private var needDialog = false

    override fun loadPresenter(): AtMessagePresenter {
        return AtMessagePresenter()
    }

    override fun <T> backData(methodType: String, data: T) {
        when (methodType) {
            "atMe" -> {
                // A null result leaves the list and the page untouched.
                if (null == data) {
                    return
                }

                // Clears the list before appending, so a refreshed page 1 replaces the old rows
                // instead of following them.
                if (pullDown) {
                    resetData()
                    pullDown = false
                }

                val nowDatas = data as ArrayList<MsgListBean>
                // Example: after a refresh, page is 1 and 10 rows arrive, so page becomes 2. A
                // later load-more that returns nothing keeps page at 2 and shows the no-more
                // toast. An empty first page shows no toast.
                if (nowDatas.isNotEmpty()) {
                    page++
                    datas!!.addAll(nowDatas)
                } else {
                    if (page > 1) {
                        val tip = getString(R.string.pushmsg_center_no_more_msg)
                        ToastHelper.showMoreToast(tip)
                    }
                }
                // Runs even when the page is empty, so an existing adapter redraws after a refresh
                // has cleared the list.
                setAdapter()
            }
        }
    }

    override fun initView() {
        findViewById<TextView>(R.id.tvBarTitle).text = getString(R.string.ipole_official)
    }

    override fun initData() {
        // The first load is made as a refresh, without a dialog.
        getData(true, false)
    }

    override fun initListener() {
        findViewById<TextView>(R.id.tvBack).setOnClickListener(this)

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

        findViewById<RecyclerView>(R.id.swipe_target).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // When scrolling stops at the bottom, the layout is put into its loading-more
                // state.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && UiUtils.isScrolledToBottom(recyclerView)) {
                    if (null != findViewById<SwipeToLoadLayout>(R.id.refreshLayout)) {
                        findViewById<SwipeToLoadLayout>(R.id.refreshLayout).setLoadingMore(true)
                    }
                }
            }
        })
    }

    override fun requestFinish() {
        // Clears both indicators, whichever of them started the request.
        findViewById<SwipeToLoadLayout>(R.id.refreshLayout)?.isRefreshing = false
        findViewById<SwipeToLoadLayout>(R.id.refreshLayout)?.isLoadingMore = false
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvBack -> {
                finish()
            }
        }
    }

    override fun layoutResID(): Int {
        return R.layout.activity_system_msg
    }

    private fun getData(pullDown: Boolean, needDialog: Boolean) {
        // A load-more is dropped while a refresh is still pending, and its spinner is cleared.
        // Otherwise its rows could be appended to a list that the refresh result is about to
        // clear.
        if (!pullDown && this.pullDown) {
            findViewById<SwipeToLoadLayout>(R.id.refreshLayout)?.isLoadingMore = false
            return
        }
        // The parameters shadow the fields, so "this." is what stores them.
        this.pullDown = pullDown
        this.needDialog = needDialog
        if (pullDown) {
            page = 1
        }
        mPresenter?.loadAtMessages("atMe", page, needDialog)
    }


    private fun setAdapter() {
        if (null == recyAdapter) {
            // No adapter is made while the list is empty. The first non-empty result creates it.
            if (datas?.isEmpty() == false) {
                recyAdapter = object : BaseRecyAdapter<MsgListBean>(getContext0(), datas) {
                    override fun convert(viewHolder: BaseViewHolder, entity: MsgListBean, position: Int) {
                        val name = entity.userName ?: ""
                        // The text is the name, then the mentioned_you string, then the content.
                        // Only the name part is passed to highlight as the clickable keyword.
                        val content = "$name${getString(R.string.mentioned_you)}${entity.content ?: ""}"
                        val spanStr = TextHelper.highlight(context!!, name, content,
                                object : KeyWordListener<String> {
                                    override fun accept(data: String) {
                                        toUserInfo(entity.userId)
                                    }
                                })
                        val tvContent = viewHolder.getView(R.id.post_content) as TextView
                        // A transparent highlight colour hides the tap flash. LinkMovementMethod
                        // is what lets the span receive clicks.
                        tvContent.highlightColor = ContextCompat.getColor(getContext0(), android.R.color.transparent)
                        tvContent.movementMethod = LinkMovementMethod.getInstance()
                        viewHolder.setText(R.id.post_content, spanStr)

                        // A missing creation time is formatted as 0.
                        viewHolder.setText(R.id.tvCreateTime, DateFormatter.formatRelativeTime(entity.created ?: 0, 0))
                        viewHolder.setImage(context, AppConfig.toSafeString(entity.userHeadPic), R.mipmap.header,
                                R.id.ivHead)
                    }

                    override fun getLayoutViewId(viewType: Int): Int {
                        return R.layout.item_system_msg
                    }
                }
                val manager = LinearLayoutManager(getContext0())
                findViewById<RecyclerView>(R.id.swipe_target).setHasFixedSize(true)
                findViewById<RecyclerView>(R.id.swipe_target).layoutManager = manager
                findViewById<RecyclerView>(R.id.swipe_target).isFocusable = false
                findViewById<RecyclerView>(R.id.swipe_target).isFocusableInTouchMode = false
                findViewById<RecyclerView>(R.id.swipe_target).adapter = recyAdapter
                // Registered for ivHead and for a second view id given as a literal. ivHead opens
                // the user's profile, and the second id opens PostDetailActivity with the row's
                // postId. The position indexes datas, the same list the adapter shows.
                recyAdapter!!.setOnViewInItemClickListener(object : BaseRecyAdapter.OnItemChildClickListener {
                    override fun onItemChildClick(v: View, position: Int) {
                        val entity = datas?.get(position)
                        when (v.id) {
                            R.id.ivHead -> {
                                toUserInfo(entity?.userId)
                            }
                            2131296585 -> {
                                val intent = Intent(getActivity0() as Context, PostDetailActivity::class.java)
                                intent.putExtra("postId", entity?.postId)
                                startActivity(intent)
                            }
                        }
                    }

                }, R.id.ivHead, 2131296585)
            }
        } else {
            recyAdapter?.notifyDataSetChanged()
        }
    }

    private fun toUserInfo(userId: Int?) {
        // A null userId is sent to the presenter as 0.
        mPresenter?.toUserDetail(userId ?: 0)
    }

    private fun resetData() {
        // Clears the existing list rather than replacing it, so the adapter built over it keeps
        // seeing the current rows.
        if (null == datas) {
            datas = ArrayList()
        } else {
            datas?.clear()
        }
    }

}
