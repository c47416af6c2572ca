/*
 * Shows a paged list of the comments and replies other users left for the current user and lets
 * the user reply to or delete them. Each page of raw messages from the presenter's loadReplies is
 * added to datasTemp. The whole accumulated set then goes through convertMessages, and the result,
 * which can mix message rows with title rows, replaces the contents of datas, the list the adapter
 * shows. Tapping a row's text opens a reply popup that is built once and reused. A successful
 * reply, a clear-all or a "refreshComment" event leads to a reload from page 1.
 */
package com.talletor.ipole.ui.message

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.aspsine.swipetoloadlayout.OnLoadMoreListener
import com.aspsine.swipetoloadlayout.OnRefreshListener
import com.talletor.base.ext.initEditText
import com.talletor.base.ext.replaceText
import com.talletor.ipole.R
import com.talletor.ipole.base.BaseFragment
import com.talletor.ipole.base.BaseRecyAdapter
import com.talletor.ipole.base.BaseViewHolder
import com.talletor.ipole.bean.AtUserBean
import com.talletor.ipole.bean.EventRefresh
import com.talletor.ipole.bean.MsgListBean
import com.talletor.ipole.bean.PostAddComment
import com.talletor.ipole.global.AppConfig
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.listener.ResultCallback
import com.talletor.ipole.presenter.MessagePresenter
import com.talletor.ipole.ui.message.interaction.ReplyMeView
import com.talletor.ipole.ui.post.PostDetailNewActivity
import com.talletor.ipole.ui.tags.LabelActivity
import com.talletor.ipole.utils.DateFormatter
import com.talletor.ipole.utils.GlideUtils
import com.talletor.ipole.utils.Logger
import com.talletor.ipole.utils.PopupBuilder
import com.talletor.ipole.utils.TextHelper
import com.talletor.ipole.utils.ToastHelper
import com.talletor.ipole.utils.UiUtils
import com.talletor.ipole.widget.CustomMovementMethod
import com.talletor.ipole.widget.MyEmojiAppEditText
import com.talletor.ipole.widget.PrettyImageView
import com.talletor.ipole.widget.mention.MentionInputListener
import kotlinx.android.synthetic.main.fragment_comment_me.*
import org.greenrobot.eventbus.Subscribe

/**
 * 评论我的
 */
class CommentMeFragment : BaseFragment<ReplyMeView, MessagePresenter>(), ReplyMeView {

    override fun loadPresenter(): MessagePresenter = MessagePresenter()
    /**
     * Page number sent with the next loadReplies call; reset to 1 on a pull-down and advanced only
     * after a non-empty page arrives.
     */
    private var page = 1
    private var recyAdapter: BaseRecyAdapter<MsgListBean>? = null
    /**
     * Rows the adapter displays, after conversion; can contain title rows besides message rows.
     */
    private var datas: ArrayList<MsgListBean>? = null
    /**
     * Whether the request in flight should replace the current rows (true) or add to them (false);
     * replyMe reads it when the result comes back.
     */
    private var pullDown: Boolean = false
    /**
     * Raw, unconverted messages from every page loaded since the last pull-down; convertMessages
     * is rerun over all of them on each new page.
     */
    private var datasTemp: ArrayList<MsgListBean> = ArrayList()
    /**
     * Row the user last tapped; the reply popup and sendComment use it as the target post and
     * parent reply.
     */
    private var itemSelect: MsgListBean? = null

    private var popupWindowUtil: PopupBuilder? = null// 评论弹框
    private var parentId = 0// 父回复Id
    private var etKeyWords: com.talletor.ipole.widget.MyEmojiAppEditText? = null
    private var headPicView: com.talletor.ipole.widget.PrettyImageView? = null

    fun clearMsg() {
        // With nothing listed the user only gets a toast, and no dialog or request is made.
        if (datas == null || datas!!.isEmpty()) {
            showToast(getString(R.string.you_have_emptied))
            return
        }
        Logger.error("","")
        showDialog(getString(R.string.prompt), getString(R.string.empty_info),
            sureListener = View.OnClickListener {
                // After the user confirms, the presenter's "reply" operation runs, and a result
                // code of 1 reloads the list from page 1 with initData.
                mPresenter?.sendOperation("reply", object : ResultCallback<Any?> {
                    override fun callBack(code: Int, data: Any?) {
                        if (code == 1) initData()
                    }
                })
            })
    }

    override fun createView(inflater: LayoutInflater?, container: ViewGroup?, saveInstanceState: Bundle?): View? {
        // The inflated root is kept in main_layout, so when the view is created again the same
        // view is returned instead of being inflated a second time.
        if (main_layout == null) {
            main_layout = inflater?.inflate(R.layout.fragment_comment_me, container, false)
        }
        return main_layout
    }

    override fun initView() {
        tvEmpty1.text = getString(R.string.no_such_message)
        tvEmpty2.visibility = View.GONE
        imgNoDataPic.setBackgroundResource(R.mipmap.no_data_pingrun)
    }

    override fun initData() {
        // Initial load: a pull-down for page 1, and the only call that passes true as the second
        // argument to loadReplies.
        getData(true, true)
    }

    override fun initListener() {
        refreshLayout.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh() {
                swipe_target.toRight()
                getData(true, false)
            }
        })
        refreshLayout.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                swipe_target.toRight()
                getData(false, false)
            }
        })
        swipe_target.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Starts load-more by itself once scrolling stops at the bottom, but only when
                // more than 10 rows are listed. A shorter list is taken to be a single partial
                // page.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && UiUtils.isScrolledToBottom(recyclerView)
                    && refreshLayout != null && (datas?.size ?: 0) > 10
                ) {
                    refreshLayout.isLoadingMore = true
                }
            }
        })
    }

    override fun onClick(v: View?) {
    }

    override fun onNetworkLazyLoad() {
    }

    override fun refreshData(isShow: Boolean) {
    }

    override fun registerEventBus(): Boolean = true

    override fun requestFinish() {
        // Called when a request ends, to stop whichever of the refresh or load-more indicators is
        // running.
        refreshLayout?.isRefreshing = false
        refreshLayout?.isLoadingMore = false
    }

    override fun onPause() {
        super.onPause()
        swipe_target.toRight()
    }
    private fun getData(pullDown: Boolean, once: Boolean) {
        // The mode is stored before the request goes out, because replyMe gets only the list and
        // must know whether to replace or add.
        this.pullDown = pullDown
        if (pullDown) {
            page = 1
        }
        mPresenter?.loadReplies(page, once)
    }

    override fun replyMe(list: List<MsgListBean>?) {
        // On a pull-down, the raw and the displayed data are both dropped before the new page is
        // handled, so even an empty answer empties the screen.
        if (pullDown) {
            datasTemp.clear()
            resetData()
        }
        if (list.isNullOrEmpty()) {
            // An empty answer on a later page means the end was reached, so only a toast is shown.
            // On page 1 it means there are no messages at all, so the empty view is shown.
            if (page > 1) {
                ToastHelper.showMoreToast(getString(R.string.pushmsg_center_no_more_msg))
            } else {
                relEmpty.visibility = View.VISIBLE
            }
            setAdapter()
            return
        }
        // Example: page 1 returns 20 messages, so page becomes 2 and the next load-more asks for
        // page 2. If that returns none, page stays 2 and the "no more" toast is shown.
        page++
        datasTemp.addAll(list)
        // The whole accumulated raw list is converted again, not just the new page. The callback
        // then replaces the displayed rows with the result, so no row is added twice.
        mPresenter?.convertMessages(datasTemp, object : KeyWordListener<List<MsgListBean>> {
            override fun accept(t: List<MsgListBean>) {
                resetData()
                datas?.addAll(t)
                relEmpty.visibility = View.GONE
                setAdapter()
            }
        })
    }

    /**
     * 初始化适配器
     */
    private fun setAdapter() {
        // The adapter is created only once there are rows. After that, later loads only notify it,
        // because datas stays the same list instance.
        if (recyAdapter == null) {
            if (datas?.isNotEmpty() == true) {
                recyAdapter = object : BaseRecyAdapter<MsgListBean>(getContext0(), datas) {
                    override fun convert(holder: BaseViewHolder, item: MsgListBean, position: Int) {
                        // Rows without a title are message rows. Rows with a title are section
                        // headers that show only that title.
                        if (item.title.isNullOrEmpty()) {
                            val nextTitle = datas?.get(position - 1)?.title ?: ""
                            // The divider is shown only when the row before is also a message row;
                            // directly under a header it is hidden.
                            holder.setVisibility(R.id.vLine, if (nextTitle.isEmpty()) View.VISIBLE else View.GONE)
                            val llDel = holder.getView<LinearLayout>(R.id.clRecycler)
                            val lpDel = llDel.layoutParams
                            // The swipe container is made 70dp wider than the screen while the
                            // main content fills exactly one screen width. This leaves a 70dp
                            // strip past the right edge for the delete area.
                            lpDel.width = swipe_target.screenWidth + getDimen_(R.dimen.dp70).toInt()
                            llDel.layoutParams = lpDel
                            val clMain = holder.getView<View>(R.id.clMain)
                            val lpMain = clMain.layoutParams
                            lpMain.width = swipe_target.screenWidth
                            clMain.layoutParams = lpMain
                            val parentId1 = item.parentId ?: 0
                            val userName1 = item.userName ?: ""
                            // Builds "<name><commented on | responded to you><content>", picking
                            // the phrase from parentId: 0 means a comment on the post, anything
                            // else a reply to one of the user's replies.
                            val remind = "$userName1${if (parentId1 == 0) getString(R.string.commented_on) else {
                                getString(R.string.responded_to_you)
                            }}${item.content ?: ""}"
                            // Only the user's name is highlighted and clickable, and it opens that
                            // user's profile. CustomMovementMethod and the transparent highlight
                            // color let the span take taps without a visible press color.
                            val temp1 = TextHelper.highlight(context = context!!, keyWords = userName1, text = remind, listener = object : KeyWordListener<String> {
                                override fun accept(data: String) {
                                    toUserInfo(item.userId)
                                }
                            }, color = R.color.c_333333)
                            val tvContent = holder.getView<TextView>(R.id.tvContent)
                            tvContent.highlightColor = ContextCompat.getColor(getContext0(), android.R.color.transparent)
                            tvContent.text = temp1
                            tvContent.movementMethod = CustomMovementMethod()
                            // The created timestamp is shown as relative time; a missing value is
                            // passed as 0.
                            holder.setText(R.id.tvCreateTime, DateFormatter.formatRelativeTime(item.created ?: 0L, 0L))
                            holder.setImage(context, AppConfig.toSafeString(item.userHeadPic), R.mipmap.icon_head_max, R.id.headPicView)
                            holder.setImage(context, AppConfig.toSafeString(item.postHeadPic), R.mipmap.header, R.id.imgPost)
                        } else {
                            // The first header hides its top divider so nothing is drawn above the
                            // list's first row.
                            holder.setVisibility(R.id.vLineTitle, if (position == 0) View.GONE else View.VISIBLE)
                            holder.setText(R.id.tvContent, item.title)
                        }
                    }

                    override fun getLayoutViewId(position: Int): Int {
                        // Returns the message layout for 0 and the title layout for any other
                        // value. getItemType below reports 0 for message rows and 1 for title
                        // rows.
                        return if (position == 0) R.layout.item_to_me else R.layout.item_msg_list_title
                    }

                    override fun getItemType(position: Int): Int {
                        val item = datas?.get(position)
                        return if (item != null && !item.title.isNullOrEmpty()) 1 else 0
                    }
                }
                swipe_target.setHasFixedSize(true)
                swipe_target.isFocusable = false
                swipe_target.isFocusableInTouchMode = false
                swipe_target.adapter = recyAdapter
                recyAdapter?.setItemTypesInItem(0)
                recyAdapter?.setOnViewInItemClickListener(object : BaseRecyAdapter.OnItemChildClickListener {
                    override fun onItemChildClick(view: View, position: Int) {
                        // The tapped row is kept in itemSelect before the switch, so the reply
                        // popup and sendComment know which comment they work on.
                        itemSelect = datas?.get(position)
                        when (view.id) {
                            R.id.headPicView -> {
                                toUserInfo(itemSelect?.userId)
                            }
                            R.id.tvContent -> {
                                discussDialog()
                            }
                            R.id.clRecycler -> {
                                // Opens the post with the reply id as "openId"; a missing id is
                                // sent as 0.
                                val postId: Int = itemSelect?.postId ?: 0
                                val openId: Int = itemSelect?.replyId ?: 0
                                val intent = Intent(getActivity0(), PostDetailNewActivity::class.java)
                                intent.putExtra("postId", postId)
                                intent.putExtra("openId", openId)
                                startActivity(intent)
                            }
                            R.id.llDel -> {
                                // Sends the row's msgId to the presenter. Only when the result
                                // code is 1 is the row removed here, from both the displayed list
                                // and the raw list.
                                mPresenter?.fetchName(
                                    uid = itemSelect?.msgId ?: 0,
                                    codeDataListener = object : ResultCallback<String?> {
                                        override fun callBack(code: Int, data: String?) {
                                            if (code == 1) {
                                                swipe_target.toRight()
                                                val outTime = itemSelect?.time ?: 0
                                                datas?.removeAt(position)
                                                itemSelect?.let { datasTemp.remove(it) }
                                                recyAdapter?.notifyItemRemoved(position)
                                                // The row that moved up into the removed slot is
                                                // rebound, so its divider, which depends on the row
                                                // above it, is updated.
                                                if (datas?.isNotEmpty() == true && position < datas?.size ?: 0) {
                                                    recyAdapter?.notifyItemChanged(position)
                                                }
                                                // The presenter gets the remaining rows and the
                                                // removed message's time, and can give back an
                                                // index. That row is removed too, the list is fully
                                                // redrawn, and the empty view appears if nothing is
                                                // left.
                                                mPresenter?.checkUnread(list = datas, maxTime = outTime, uid = position, callback = object : KeyWordListener<Int> {
                                                    override fun accept(data: Int) {
                                                        datas?.removeAt(data)
                                                        recyAdapter?.notifyDataSetChanged()
                                                        if (datas.isNullOrEmpty()) {
                                                            relEmpty.visibility = View.VISIBLE
                                                        }
                                                    }
                                                })
                                            }
                                        }
                                    }
                                )
                            }
                        }
                    }
                }, R.id.headPicView, R.id.clRecycler, R.id.tvContent, R.id.llDel)
            }
        } else {
            recyAdapter?.notifyDataSetChanged()
        }
    }

    private fun toUserInfo(userId: Int?) {
        mPresenter?.toUserDetail(userId = userId ?: 0)
    }

    private fun resetData() {
        // Clears in place when a list exists, so the instance handed to the adapter in setAdapter
        // stays the one that is filled again.
        datas = if (datas == null) {
            ArrayList()
        } else {
            datas?.clear()
            datas
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Result code 2 comes from the LabelActivity picker opened when "@" is typed; the request
        // code is not checked. Each selected user with a non-empty name is put into the reply
        // field with an "@" prefix.
        if (resultCode == 2) {
            val users = data?.getParcelableArrayListExtra<AtUserBean>("atUser")
            if (users?.isNotEmpty() == true && etKeyWords != null) {
                users.indices.forEach { s ->
                    val userName = users[s]?.userName ?: ""
                    if (userName.isNotEmpty()) {
                        etKeyWords?.setText(userName, "@")
                    }
                }
            }
        }
    }
    //评论
    private fun discussDialog() {
        // The popup and its views are built on the first call only; later calls reuse them,
        // together with any text still in the field.
        if (popupWindowUtil == null) {
            val view1 = LayoutInflater.from(getContext0()).inflate(R.layout.include_send_msg, flParent, false)
            headPicView = view1.findViewById(R.id.imgHead)
            etKeyWords = view1.findViewById(R.id.etKeyWords)
            etKeyWords?.initEditText()
            etKeyWords?.setOnMentionInputListener(object :
                MentionInputListener {
                override fun onMentionTrigger(text: String?) {
                    // Typing "@" removes it and opens the user picker (request code 1); the chosen
                    // names come back through onActivityResult.
                    if ("@" == text) {
                        etKeyWords?.replaceText("")
                        val intent = Intent(getContext0(), LabelActivity::class.java)
                        startActivityForResult(intent, 1)
                    }
                }
            })
            // The keyboard's done action closes the popup and the keyboard, then sends. The submit
            // button below only sends and leaves the popup open.
            UiUtils.setOnDoneListener(etKeyWords, object : KeyWordListener<EditText> {
                override fun accept(data: EditText) {
                    popupWindowUtil?.dismiss()
                    hideSoftKeyboard()
                    sendComment(etKeyWords)
                }
            })
            // setSize(0, 0) is passed to PopupBuilder as given; the popup appears at flParent with
            // the shared menu animation and closes on an outside touch.
            popupWindowUtil = PopupBuilder(getContext0()).setSize(0, 0)
                .setContentView(view1)
                .setButtonClickListeners(View.OnClickListener {
                    when (it?.id) {
                        R.id.tvSubmit -> {
                            sendComment(etKeyWords)
                        }
                    }
                }, R.id.tvSubmit)
                .setAnimationStyle(R.style.main_menu_animstyle).setOutsideTouchable(true)
        }
        // The current user's avatar is loaded again on every opening, followed by focus and the
        // soft keyboard, before the popup is shown.
        if (headPicView != null) GlideUtils.loadImageWithPlaceholder(context = getContext0(), url = mPresenter?.userIcon, placeRes = R.mipmap.header, imageView = headPicView!!)
        showSoftKeyboardAndFocus(etKeyWords, true)
        popupWindowUtil?.showAtLocation(flParent)
    }
    /**
     * 发送回复
     */
    private fun sendComment(etComment: EditText?) {
        if (etComment == null) {
            return
        }
        // No images are attached to a reply, so an empty photo list is passed.
        val photoArray = ArrayList<Int>()
        // Sends only when isLogin(true) says the user is logged in. parentId is taken from the
        // tapped row's replyId, so the new comment goes under that reply on that row's post.
        if (mPresenter?.isLogin(true) == true) {
            parentId = itemSelect?.replyId ?: 0
            mPresenter?.addComment(itemSelect?.postId, mPresenter?.userId,
                etComment.text, parentId, false, 1, 0, photoArray, object : ResultCallback<PostAddComment?> {
                    override fun callBack(code: Int, comment: PostAddComment?) {
                        // On success the field is cleared, so the reused popup opens empty next
                        // time, and the list reloads from page 1 to show the new reply.
                        if (code == 1) {
                            etComment.setText("")
                            getData(true, false)
                        }
                    }
                })
        }
    }
    override fun onResume() {
        super.onResume()
        // needToRefresh is used as a counter. One pending "refreshComment" event leads to exactly
        // one reload from page 1 when the fragment is next shown.
        if (needToRefresh > 0) {
            needToRefresh--
            getData(true, false)
        }
    }

    @Subscribe
    fun eventRefresh(info: EventRefresh) {
        // Only the "refreshComment" event is handled, and it sets the flag to 1 instead of adding
        // to it. Several events before the next resume still cause just one reload.
        if (info.refresh == "refreshComment") {
            Logger.debug("", info.refresh)
            needToRefresh = 1
        }
    }

}
