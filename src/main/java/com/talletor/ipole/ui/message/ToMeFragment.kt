/*
 * Shows a paged list of messages in which another user mentioned the current user, with header
 * rows, pull-to-refresh, load-more, per-row delete and clear-all. getData sets the page and
 * refresh flag and asks MessagePresenter3 for a page. The presenter answers through atMe, which
 * gathers raw pages in datasTemp and hands the whole set to processMessageList. That result
 * replaces the contents of datas, and setAdapter either builds the adapter once or notifies it.
 * The adapter's overrides, the delete handler and the scroll listener all read the same datas
 * list, so it is cleared in place rather than replaced.
 */
package com.talletor.ipole.ui.message

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.aspsine.swipetoloadlayout.SwipeToLoadLayout
import com.talletor.ipole.R
import com.talletor.ipole.presenter.MessagePresenter3
import com.talletor.ipole.base.BaseFragment
import com.talletor.ipole.base.BaseRecyAdapter
import com.talletor.ipole.base.BaseViewHolder
import com.talletor.ipole.bean.MsgListBean
import com.talletor.ipole.global.AppConfig
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.listener.ResultCallback
import com.talletor.ipole.ui.message.interaction.AtMeView
import com.talletor.ipole.ui.post.PostDetailActivity
import com.talletor.ipole.utils.DateFormatter
import com.talletor.ipole.utils.Logger
import com.talletor.ipole.utils.TextHelper
import com.talletor.ipole.utils.ToastHelper
import com.talletor.ipole.utils.UiUtils
import com.talletor.ipole.widget.CustomMovementMethod
import com.talletor.ipole.widget.SwipeRecycler

import java.io.Serializable

class ToMeFragment : BaseFragment<AtMeView, MessagePresenter3>(), AtMeView {

    /**
     * Next page to request: set back to 1 on refresh and raised by one after each non-empty page,
     * so it also tells atMe whether an empty answer means "no data at all" or "no more data".
     */
    private var page = 1
    /**
     * Processed rows shown in the list, headers included; stays null until resetData first runs.
     */
    private var datas: ArrayList<MsgListBean>? = null
    private var recyAdapter: BaseRecyAdapter<MsgListBean>? = null
    /**
     * Remembers whether the request in flight was a refresh, because atMe only sees the response
     * and must know whether to drop the earlier rows.
     */
    private var pullDown: Boolean = false
    /**
     * Raw messages from every page loaded so far; the whole list is reprocessed on each new page,
     * so rows deleted locally are also taken out of it.
     */
    private var datasTemp = ArrayList<MsgListBean>()

    override fun loadPresenter(): MessagePresenter3 = MessagePresenter3()


    /**
     * Nothing to clear, whether datas is null or empty, gives only a toast; otherwise a confirm
     * dialog asks the presenter to run the "at" operation and reloads from page 1 when the
     * callback reports 1.
     */
    fun clearMsg() {
        datas ?: run {
            showToast(getString(R.string.you_have_emptied))
            return
        }
        if (datas!!.isEmpty()) {
            showToast(getString(R.string.you_have_emptied))
            return
        }
        Logger.error("清空消息", "@我的")
        showDialog(getString(R.string.prompt), getString(R.string.empty_info), View.OnClickListener {
            mPresenter?.executeOperation("at", object : ResultCallback<Any> {
                override fun callBack(t: Int, data: Any?) {
                    if (t == 1) {
                        initData()
                    }
                }
            })
        })
    }

    override fun createView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflated layout is cached in main_layout, so a later createView returns the same
        // hierarchy instead of inflating again.
        if (main_layout == null)
            main_layout = inflater?.inflate(R.layout.fragment_to_me, container, false)
        return main_layout

    }

    /**
     * Sets the empty-state placeholder text and image for this list.
     */
    override fun initView() {
        view!!.findViewById<TextView>(R.id.tvEmpty1).text = getString(R.string.no_such_message)
        view!!.findViewById<TextView>(R.id.tvEmpty2).visibility = View.GONE
        view!!.findViewById<ImageView>(R.id.imgNoDataPic).setBackgroundResource(R.mipmap.no_data_pingrun)
    }

    override fun initData() {
        getData(refresh = true, isShowDialog = true)
    }

    override fun initListener() {
        view!!.findViewById<SwipeToLoadLayout>(R.id.refreshLayout)
                .setOnRefreshListener(object : com.aspsine.swipetoloadlayout.OnRefreshListener {
                    override fun onRefresh() {
                        // Both refresh and load-more first close any row that is swiped open, so
                        // no row stays open while the data under it is replaced.
                        view!!.findViewById<SwipeRecycler>(R.id.swipe_target).toRight()
                        getData(refresh = true, isShowDialog = false)
                    }
                })
        view!!.findViewById<SwipeToLoadLayout>(R.id.refreshLayout).setOnLoadMoreListener(object : com.aspsine.swipetoloadlayout.OnLoadMoreListener {
            override fun onLoadMore() {
                view!!.findViewById<SwipeRecycler>(R.id.swipe_target).toRight()
                getData(refresh = false, isShowDialog = false)
            }
        })

        view!!.findViewById<SwipeRecycler>(R.id.swipe_target).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE && UiUtils.isScrolledToBottom(recyclerView)) {
                    // Auto load-more only starts when the list holds more than 10 rows, headers
                    // included; with, say, 8 rows, reaching the bottom does nothing.
                    if (view!!.findViewById<SwipeToLoadLayout>(R.id.refreshLayout) != null && (if (datas == null) 0 else datas!!.size) > 10) {
                        view!!.findViewById<SwipeToLoadLayout>(R.id.refreshLayout).isLoadingMore = true
                    }
                }
            }
        })
    }

    override fun onClick(v: View?) {

    }

    /**
     * Called when a request ends, whatever its result; it stops both the refresh and the load-more
     * indicators.
     */
    override fun requestFinish() {
        if (view!!.findViewById<SwipeToLoadLayout>(R.id.refreshLayout) != null) {
            view!!.findViewById<SwipeToLoadLayout>(R.id.refreshLayout).isRefreshing = false
        }
        if (view!!.findViewById<SwipeToLoadLayout>(R.id.refreshLayout) != null) {
            view!!.findViewById<SwipeToLoadLayout>(R.id.refreshLayout).isLoadingMore = false
        }
    }

    override fun onPause() {
        super.onPause()
        // Closes any swiped-open row when the fragment leaves the foreground.
        view!!.findViewById<SwipeRecycler>(R.id.swipe_target).toRight()
    }

    override fun onNetworkLazyLoad() {

    }

    override fun refreshData(flag: Boolean) {

    }

    private fun getData(refresh: Boolean, isShowDialog: Boolean) {
        pullDown = refresh
        // Only a refresh resets to page 1; load-more requests the page that the last non-empty
        // response advanced to.
        pullDown.takeIf { it }?.let { page = 1 }
        mPresenter?.loadAtMessages(page, isShowDialog)
    }

    /**
     * Presenter callback for one page of messages; a null list is treated like an empty one.
     */
    override fun atMe(list: List<MsgListBean>?) {
        // On refresh, both the raw and the shown lists are emptied before the new page is added,
        // so stale rows never mix with fresh ones.
        if (pullDown)
            datasTemp.clear()
        if (pullDown) {
            resetData()
        }
        // Example: a refresh returns 5 messages, so page goes 1→2 and datasTemp holds 5; a later
        // load-more that returns nothing sees page 2 and shows the no-more toast instead of the
        // empty view.
        if (list?.isNotEmpty() == true) {
            page++
            datasTemp.addAll(list)
            // The processed result replaces all of datas, not just the new page, because datasTemp
            // holds every page loaded so far.
            mPresenter?.processMessageList(datasTemp, object : KeyWordListener<List<MsgListBean>> {
                override fun accept(data: List<MsgListBean>) {
                    resetData()
                    datas?.addAll(data)
                    view!!.findViewById<LinearLayout>(R.id.relEmpty).visibility = View.GONE
                    setAdapter()
                }
            })
        } else {
            if (page > 1) {
                ToastHelper.showMoreToast(getString(R.string.pushmsg_center_no_more_msg))
            } else {
                // Page still 1 means even the first page was empty, so the empty view is shown.
                view!!.findViewById<LinearLayout>(R.id.relEmpty).visibility = View.VISIBLE
            }
            setAdapter()
        }
    }

    /**
     * The adapter is built only once and only when there are rows; with no rows and no adapter it
     * returns, and later calls just notify the existing adapter.
     */
    private fun setAdapter() {
        if (recyAdapter == null) {
            if (datas == null || datas!!.isEmpty()) {
                return
            }
            recyAdapter = object : BaseRecyAdapter<MsgListBean>(getContext0(), datas) {

                // rows with a title are section headers, the others are messages
                override fun getItemType(position: Int): Int {
                    val bean = if (datas == null) null else datas!![position]
                    // An empty title marks a message row (type 0); any title makes the row a
                    // header (type 1).
                    return if (bean == null || bean.title.isEmpty()) 0 else 1
                }

                override fun getLayoutViewId(viewType: Int): Int {
                    return if (viewType == 0) R.layout.item_to_me else R.layout.item_msg_list_title
                }

                override fun convert(itemView: BaseViewHolder, bean: MsgListBean, position: Int) {
                    if (bean.title.isNotEmpty()) {
                        // The divider above a header is hidden only when the header is the first
                        // row.
                        itemView.setVisibility(R.id.vLineTitle, if (position == 0) View.GONE else View.VISIBLE)
                        itemView.setText(R.id.tvContent, bean.title)
                    } else {
                        val preTitle = datas?.get(position - 1)?.title ?: ""
                        // A message row hides its own title area when the row before it is a
                        // header, so no title is drawn twice.
                        itemView.setVisibility(R.id.tvTitle, if (preTitle.length > 0) View.GONE else View.VISIBLE)
                        val llContentInItem = itemView.getView(R.id.llContent) as LinearLayout
                        val lpContentInItem = llContentInItem.getLayoutParams()
                        // The content strip is the recycler's screen width plus the dp70
                        // dimension, while clMain below is set to exactly the screen width, so the
                        // extra width lies past the screen edge until the row is moved.
                        lpContentInItem.width = this@ToMeFragment.view!!.findViewById<SwipeRecycler>(R.id.swipe_target).screenWidth + getDimen_(R.dimen.dp70).toInt()
                        llContentInItem.layoutParams = lpContentInItem

                        val view = itemView.getView<View>(R.id.clMain)
                        val lpItemInItem = view.layoutParams
                        lpItemInItem.width = this@ToMeFragment.view!!.findViewById<SwipeRecycler>(R.id.swipe_target).screenWidth
                        view.layoutParams = lpItemInItem



                        val userName = bean.userName ?: ""
                        // Text reads as user name, then the mentioned-you string, then the
                        // content; the name part is highlighted and tapping it opens that user's
                        // profile.
                        var userState = userName + getString(R.string.mentioned_you) + (bean.content ?: "")
                        val ssContent = TextHelper.highlight(context!!, userName, userState, object : KeyWordListener<String> {
                            override fun accept(data: String) {
                                toUserInfo(bean.userId)
                            }
                        }, R.color.c_333333)

                        // 设置 content
                        itemView.getView<TextView>(R.id.tvContent).highlightColor = ContextCompat.getColor(getContext0(), android.R.color.transparent)
                        itemView.getView<TextView>(R.id.tvContent).text = ssContent
                        itemView.getView<TextView>(R.id.tvContent).movementMethod = CustomMovementMethod()

                        // 设置时间
                        itemView.setText(R.id.tvCreateTime, DateFormatter.formatRelativeTime(bean.created ?: 0L, 0L))
                        itemView.setImage(getContext(), AppConfig.toSafeString(bean.userHeadPic), R.mipmap.header, R.id.imgHead)
                        itemView.setImage(getContext(), AppConfig.toSafeString(bean.postHeadPic), R.mipmap.header, R.id.imgPost)
                    }
                }
            }

            view!!.findViewById<SwipeRecycler>(R.id.swipe_target).itemAnimator = DefaultItemAnimator()
            view!!.findViewById<SwipeRecycler>(R.id.swipe_target).setHasFixedSize(true)
            view!!.findViewById<SwipeRecycler>(R.id.swipe_target).isFocusable = false
            view!!.findViewById<SwipeRecycler>(R.id.swipe_target).isFocusableInTouchMode = false
            view!!.findViewById<SwipeRecycler>(R.id.swipe_target).adapter = recyAdapter
            recyAdapter?.setItemTypesInItem(0)
            // Only taps on the avatar, the content area, the content text and the delete area
            // reach this listener.
            recyAdapter?.setOnViewInItemClickListener(object : BaseRecyAdapter.OnItemChildClickListener {
                override fun onItemChildClick(view: View, position: Int) {
                    val bean = if (datas == null) null else datas!![position]

                    when (view.id) {
                        // Delete: the presenter is called with the message id, and the list is
                        // only changed when the callback reports 1.
                        R.id.llDel -> run {
                            val msgId = bean?.msgId ?: 0
                            mPresenter?.fetchMessageData(msgId, object : ResultCallback<String> {
                                override fun callBack(t: Int, data: String?) {
                                    if (t == 1) {
                                        this@ToMeFragment.view!!.findViewById<SwipeRecycler>(R.id.swipe_target).toRight()
                                        // The time is read before the row is removed, because
                                        // checkNewMessages needs it afterwards.
                                        val time = bean?.time ?: 0
                                        datas?.removeAt(position)
                                        // Also removed from the raw list, otherwise the next
                                        // load-more would reprocess datasTemp and bring the row
                                        // back.
                                        bean?.let { datasTemp.remove(it) }
                                        recyAdapter?.notifyItemRemoved(position)
                                        if (datas == null || datas!!.isEmpty()) {

                                        } else {
                                            // The row that moved into the freed position is
                                            // rebound, since its title visibility depends on the
                                            // row before it.
                                            if (position < datas!!.size) {
                                                recyAdapter?.notifyItemChanged(position)
                                            }
                                        }
                                        // The presenter may report one more index to drop, given
                                        // the remaining rows, the deleted row's time and position;
                                        // that row is removed too, and the empty view shows if
                                        // nothing is left.
                                        mPresenter?.checkNewMessages(datas, time, position, object : KeyWordListener<Int> {
                                            override fun accept(data: Int) {
                                                datas?.removeAt(data)
                                                recyAdapter?.notifyDataSetChanged()
                                                if (datas == null || datas!!.isEmpty()) {
                                                    this@ToMeFragment.view!!.findViewById<LinearLayout>(R.id.relEmpty).visibility = View.VISIBLE
                                                }
                                            }
                                        })
                                    }
                                }
                            })
                        }
                        R.id.imgHead -> run {
                            toUserInfo(bean?.userId)
                        }
                        R.id.llContent, R.id.tvContent -> run {
                            // A post id of 0 opens nothing; the return leaves the whole click
                            // handler.
                            if (bean?.postId == 0) {
                                return
                            }
                            val intent2 = Intent(getActivity0(), PostDetailActivity::class.java)
                            // The id is passed as a Serializable extra under the key "postId".
                            intent2.putExtra("postId", bean?.postId as Serializable?)
                            startActivity(intent2)
                        }
                    }
                }
            }, R.id.imgHead, R.id.llContent, R.id.tvContent, R.id.llDel)

        } else {
            recyAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * A null user id is sent as 0.
     */
    private fun toUserInfo(userId: Int?) {
        mPresenter?.toUserDetail(userId ?: 0)
    }

    /**
     * Clearing in place keeps the same list that the adapter overrides and the click handler read;
     * only the first call creates it.
     */
    private fun resetData() {
        if (datas == null) {
            datas = ArrayList()
        } else {
            datas?.clear()
        }
    }
}
