/*
 * Shows a paged list of comments for one goods id, where the user can like, dislike, expand
 * replies and post new comments or replies, with the title showing a running comment count.
 * Loading starts in getData, which asks the presenter's loadComments for a page. The result comes
 * back through listComments, which appends it to datas and calls prodAdapter; prodAdapter builds
 * the adapter once and afterwards only notifies it. The pullDown flag ties a refresh request to
 * its answer, and openId and parentId carry the reply target from the reply button to sendComment.
 * On destroy an EventRefresh is posted.
 */
package com.talletor.ipole.ui.product

import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.EditText

import com.aspsine.swipetoloadlayout.OnLoadMoreListener
import com.aspsine.swipetoloadlayout.OnRefreshListener
import com.talletor.ipole.R
import com.talletor.ipole.presenter.ProductPresenter
import com.talletor.ipole.base.BaseActivity
import com.talletor.ipole.base.BaseRecyAdapter
import com.talletor.ipole.base.BaseViewHolder
import com.talletor.ipole.bean.AddCommentBean
import com.talletor.ipole.bean.CommentsBean
import com.talletor.ipole.bean.EventRefresh
import com.talletor.ipole.bean.GoodsCommentReply
import com.talletor.ipole.bean.LikeBean
import com.talletor.ipole.utils.GlideUtils
import com.talletor.ipole.utils.DateFormatter
import com.talletor.ipole.utils.ToastHelper
import com.talletor.ipole.utils.UiUtils
import com.talletor.ipole.global.AppConfig
import com.talletor.ipole.listener.ResultCallback
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.widget.CommentReplyView

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_comment.*
import org.greenrobot.eventbus.EventBus

/**
 * Implements ProductCommentsView itself, so the presenter hands loaded pages back to this activity
 * through listComments.
 */
class CommentActivity : BaseActivity<ProductCommentsView, ProductPresenter>(), ProductCommentsView {
    /**
     * Nullable only because it is read through intent?.; a missing extra gives 0.
     */
    private var goodsId: Int? = 0
    private var layoutManager: LinearLayoutManager? = null
    /**
     * Created by resetData on the first refresh and passed by reference to the adapter, so edits
     * made here are what the adapter draws after a notify.
     */
    private var datas: ArrayList<CommentsBean>? = null
    private var homeRecyAdapter: BaseRecyAdapter<CommentsBean>? = null
    /**
     * True from a refresh request until its result reaches listComments; while true, load-more
     * requests are dropped.
     */
    private var pullDown: Boolean = false
    private var needDialog: Boolean = false

    /**
     * The next page to request: set to 1 on refresh and raised by one after each non-empty result.
     */
    private var page = 1
    /**
     * The id of the comment being replied to; 0 makes sendComment post a top-level comment.
     */
    private var parentId: Int = 0
    private var openId: Int = -1 //打开的评论项，-1为均不打开
    /**
     * Sent to loadComments on every request; it is set once from the intent and never changed
     * afterwards, unlike openId.
     */
    private var commentId: Int = 0 //指向openId
    /**
     * Starts from the intent and is raised locally after each top-level comment is posted.
     */
    private var commentCount = 0

    override fun layoutResID(): Int = R.layout.activity_comment
    override fun loadPresenter(): ProductPresenter = ProductPresenter()

    override fun initView() {
        goodsId = intent?.getIntExtra("goodsId", 0)
        // The default here is 0, not -1; listComments only acts on openId > 0, so both values mean
        // no row is opened.
        openId = intent?.getIntExtra("openId", 0) ?: 0
        commentId = openId
        commentCount = intent?.getIntExtra("commentCount", 0) ?: 0
        // Sets the title before any data arrives, using the count passed in the intent.
        commentCount()
        GlideUtils.loadImageWithPlaceholder(getContext0(), mPresenter?.userIcon, R.mipmap.header, headPicView)
    }

    override fun initData() {
        // The first load is treated as a refresh, so page starts at 1 and the list is reset when
        // the answer arrives.
        getData(true, false)
    }

    override fun initListener() {
        tvBack.setOnClickListener(this)
        tvPublish.setOnClickListener(this)

        refreshLayout.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh() {
                getData(true, false)
                // The spinner is hidden after a fixed 800 ms, whether or not the response has
                // arrived; the null check covers a layout that is already gone.
                refreshLayout.postDelayed({
                    if (refreshLayout != null) {
                        refreshLayout!!.setRefreshing(false)
                    }
                }, 800)
            }
        })
        refreshLayout.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                getData(false, false)
                // Same fixed 800 ms hide as the refresh spinner.
                refreshLayout.postDelayed({
                    if (refreshLayout != null) {
                        refreshLayout!!.setLoadingMore(false)
                    }
                }, 800)
            }
        })

        // When the list stops scrolling at its end, this puts refreshLayout into its load-more
        // state, so paging can continue without a pull gesture.
        swipe_target.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE && UiUtils.isScrolledToBottom(recyclerView)) {
                    if (refreshLayout != null) {
                        refreshLayout!!.setLoadingMore(true)
                    }
                }
            }
        })
        // The keyboard's Done action sends the text the same way the publish button does.
        UiUtils.setOnDoneListener(etKeyWords, object : KeyWordListener<EditText> {
            override fun accept(data: EditText) {
                hideSoftKeyboard()
                sendComment()
            }
        })
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvBack -> finish()
            R.id.tvPublish -> sendComment()
        }
    }

    private fun getData(pullDown: Boolean, needDialog: Boolean) {
        // A load-more is not sent while a refresh is still pending.
        if (!pullDown && this.pullDown) {
            // This call came from a load-more gesture, so its indicator is cleared here because no
            // request will be sent.
            refreshLayout?.isLoadingMore = false
            return
        }
        // Stored so that listComments knows whether to clear the list before appending.
        this.pullDown = pullDown
        this.needDialog = needDialog
        if (pullDown) page = 1
        // commentId, not openId, is sent, so a later tap on a reply button does not change which
        // comments are requested.
        mPresenter?.loadComments(goodsId, commentId, page, needDialog)
    }

    /**
     * The page argument is not used; the local counter decides. Example: a refresh returning 10
     * items clears the list, moves page from 1 to 2 and appends 10 items. A later empty page with
     * page at 2 shows the no-more toast. An empty first page leaves page at 1 and shows the empty
     * view.
     */
    override fun listComments(page: Int, datas: ArrayList<CommentsBean>?) {
        if (pullDown) {
            resetData()
            pullDown = false
        }
        if ((datas as ArrayList<CommentsBean>).isNotEmpty()) {
            this.page++
            this.datas!!.addAll(datas)
            // Opens the first row whose id equals openId, so its replies appear expanded; this
            // runs again on every page.
            if (openId > 0) {
                this.datas?.filter {
                    it.id != null && it.id == openId
                }?.getOrNull(0)?.isOpen = true
            }

            relEmpty.visibility = View.GONE
        } else if (this.page > 1) ToastHelper.showToast(getString(R.string.pushmsg_center_no_more_msg))
        else relEmpty.visibility = View.VISIBLE
        // Runs even for an empty result; prodAdapter returns early while there is still nothing to
        // show.
        prodAdapter()
    }

    /**
     * The first call with data creates the adapter and sets up the RecyclerView. Later calls only
     * call notifyDataSetChanged, which works because resetData keeps the same list instance the
     * adapter holds.
     */
    private fun prodAdapter() {
        if (homeRecyAdapter == null || datas == null) {
            if (datas == null || datas!!.isEmpty()) return
            homeRecyAdapter = object : BaseRecyAdapter<CommentsBean>(getContext0(), datas) {
                override fun getLayoutViewId(viewType: Int): Int = R.layout.item_comment1
                // Rebinds one top-level comment. Its like and dislike boxes, reply toggle and
                // reply panel are all driven by the entity's state and isOpen, so changing those
                // fields and notifying the row is enough to redraw it.
                override fun convert(baseViewHolder: BaseViewHolder, entity: CommentsBean, position: Int) {
                    val replyList = entity.goodsCommentReplyList
                    val created = DateFormatter.formatRelativeTime(entity.created)
                    val replyCount = entity.replyCount ?: 0
                    val replyCountStr = String.format(getString(R.string.view_reply), replyCount)
                    val open = entity.isOpen
                    val state = entity.state ?: 0//“点赞、反馈”选中状态：0正常状态，1已点赞，2已反馈
                    // The checkbox states are rebuilt from state on every bind, so they stay
                    // correct after rows are recycled.
                    val cbLike = baseViewHolder.getView(R.id.cbLike) as CheckBox
                    val cbUnlike = baseViewHolder.getView(R.id.cbUnlike) as CheckBox
                    cbLike.isChecked = state == 1//点赞
                    cbUnlike.isChecked = state == 2//反馈
                    baseViewHolder.setText(R.id.tvName, entity.name ?: "")
                    baseViewHolder.setText(R.id.tvCreateTime, created)
                    baseViewHolder.setText(R.id.tvContent, entity.content ?: "")
                    baseViewHolder.setText(R.id.cbLike, entity.likeCount.toString())
                    baseViewHolder.setText(R.id.cbUnlike, entity.unLikeCount.toString())
                    baseViewHolder.setText(R.id.cbComment, replyCount.toString())
                    baseViewHolder.setText(R.id.cbRepliesNum, replyCountStr)
                    baseViewHolder.setImage(context, AppConfig.toSafeText(entity.head_pic), R.mipmap.header, R.id.headPicImg)
                    val bottomLayout = baseViewHolder.getView(R.id.bottomLayout) as View
                    val replyView = baseViewHolder.getView(R.id.replyView) as CommentReplyView
                    // The reply view reports clicks with childIndex, the reply's index in
                    // replyList; position is still the index of the outer comment row.
                    replyView.setData(entity.goodsCommentReplyList, object : ResultCallback<View> {
                        override fun callBack(childIndex: Int, arg: View?) {
                            when (arg?.id) {
                                R.id.cbLike -> {//点赞
                                    replyList ?: return
                                    val cb = arg as CheckBox
                                    val like = cb.isChecked
                                    val item = replyList.get(childIndex)
                                    mPresenter?.likeProduct(item.goodsId, item.id, like, object : ResultCallback<LikeBean?> {
                                        override fun callBack(code: Int, data: LikeBean?) {
                                            // Confirms the toggle on success and reverts it on
                                            // failure. Example: the user checks the box (like =
                                            // true), the server returns a code other than 1, and
                                            // the box is unchecked again.
                                            cb.isChecked = if (code == 1) like else !like

                                            // On success, the reply's state and counts are taken
                                            // from the server result, and the whole parent row is
                                            // redrawn with payload 1.
                                            if (code == 1 && data != null) {
                                                if (like) {
                                                    item.state = 1 //1已点赞
                                                } else {
                                                    item.state = 0
                                                }
                                                item.likeCount = data?.likeCount
                                                item.unLikeCount = data?.unLikeCount
                                                homeRecyAdapter?.notifyItemChanged(position, 1)
                                            }
                                        }
                                    })
                                }
                                // Replies use the id cbDisLike, while top-level rows use cbUnlike.
                                R.id.cbDisLike -> {//踩
                                    replyList ?: return
                                    val cb = arg as CheckBox
                                    val unlike = cb.isChecked
                                    val item = replyList.get(childIndex)
                                    mPresenter?.unlikeProduct(item.goodsId, item.id, unlike, object : ResultCallback<LikeBean?> {
                                        override fun callBack(code: Int, data: LikeBean?) {
                                            cb.isChecked = if (code == 1) unlike else !unlike

                                            if (code == 1 && data != null) {
                                                if (unlike) {
                                                    item.state = 2
                                                } else {
                                                    item.state = 0
                                                }
                                                item.likeCount = data?.likeCount
                                                item.unLikeCount = data?.unLikeCount
                                                homeRecyAdapter?.notifyItemChanged(position, 1)
                                            }
                                        }
                                    })
                                }
                            }
                        }
                    })
                    // The reply toggle is hidden when there are no replies, so an empty panel
                    // cannot be expanded from it.
                    if (replyCount > 0)
                        baseViewHolder.setVisibility(R.id.cbRepliesNum, View.VISIBLE)
                    else
                        baseViewHolder.setVisibility(R.id.cbRepliesNum, View.GONE)
                    // isOpen drives both the toggle's checked state and the panel's visibility, so
                    // the two cannot disagree after a rebind.
                    if (open) {
                        baseViewHolder.setChecked(R.id.cbRepliesNum, true)
                        baseViewHolder.setVisibility(R.id.replyView, View.VISIBLE)
                    } else {
                        baseViewHolder.setChecked(R.id.cbRepliesNum, false)
                        baseViewHolder.setVisibility(R.id.replyView, View.GONE)
                    }

                    // Only the last row hides bottomLayout; INVISIBLE keeps the space it takes up.
                    if (position == itemCount - 1) {
                        bottomLayout.visibility = View.INVISIBLE
                    } else {
                        bottomLayout.visibility = View.VISIBLE
                    }
                }
            }

            // Child clicks are only delivered for the four view ids listed after the listener.
            homeRecyAdapter?.setOnViewInItemClickListener(object : BaseRecyAdapter.OnItemChildClickListener {
                override fun onItemChildClick(v: View, position: Int) {
                    when (v.id) {
                        R.id.cbLike -> {
                            datas ?: return
                            val cb = v as CheckBox
                            val like = cb.isChecked
                            // position indexes datas directly, the same list the adapter shows.
                            val item = datas!![position]
                            mPresenter?.likeProduct(item.goodsId, item.id, like, object : ResultCallback<LikeBean?> {
                                override fun callBack(code: Int, data: LikeBean?) {
                                    // Same confirm-or-revert rule as for replies: the box keeps
                                    // the user's change only when the code is 1.
                                    cb.isChecked = if (code == 1) like else !like
                                    if (code == 1 && data != null) {
                                        if (like) {
                                            item.state = 1 //1已点赞
                                        } else {
                                            item.state = 0
                                        }
                                        item.likeCount = data?.likeCount
                                        item.unLikeCount = data?.unLikeCount
                                        homeRecyAdapter?.notifyItemChanged(position, 1)
                                    }
                                }
                            })
                        }
                        R.id.cbUnlike -> {
                            datas ?: return
                            val cb = v as CheckBox
                            val unlike = cb.isChecked
                            val item = datas!![position]
                            mPresenter?.unlikeProduct(item.goodsId, item.id, unlike, object : ResultCallback<LikeBean?> {
                                override fun callBack(code: Int, data: LikeBean?) {
                                    // A successful dislike sets state to 2 and an undone one sets
                                    // it back to 0, matching the values that convert reads.
                                    cb.isChecked = if (code == 1) unlike else !unlike
                                    if (code == 1 && data != null) {
                                        if (unlike) {
                                            item.state = 2
                                        } else {
                                            item.state = 0
                                        }
                                        item.likeCount = data?.likeCount
                                        item.unLikeCount = data?.unLikeCount
                                        homeRecyAdapter?.notifyItemChanged(position, 1)
                                    }
                                }
                            })
                        }
                        R.id.cbRepliesNum -> {//评论回复 展开/收起
                            datas ?: return
                            val item = datas!![position]
                            // Only the flag is flipped; the rebind shows or hides the reply panel.
                            item.isOpen = !item.isOpen
                            homeRecyAdapter?.notifyItemChanged(position, 1)
                        }
                        R.id.cbComment -> {
                            datas ?: return
                            // openId and parentId both get this comment's id. sendComment uses
                            // parentId to post the reply and openId to find the row to add it to.
                            // listComments also reads openId, so later pages reopen this row.
                            openId = datas?.get(position)?.id ?: 0
                            parentId = datas?.get(position)?.id ?: 0
                            showSoftKeyboardAndFocus(etKeyWords, true)
                        }
                    }
                }
            }, R.id.cbLike, R.id.cbUnlike, R.id.cbRepliesNum, R.id.cbComment)

            // The RecyclerView is set up once, in the same branch that creates the adapter.
            layoutManager = LinearLayoutManager(getContext0())
            swipe_target.setHasFixedSize(true)
            swipe_target.layoutManager = layoutManager
            swipe_target.isFocusable = false
            swipe_target.isFocusableInTouchMode = false
            swipe_target.itemAnimator = DefaultItemAnimator()
            swipe_target.adapter = homeRecyAdapter
        } else {
            // The adapter already holds the same datas instance, so a full notify picks up cleared
            // and appended items.
            homeRecyAdapter?.notifyDataSetChanged()
        }

    }

    /**
     * Clears the list in place instead of replacing it, because the adapter keeps the original
     * reference.
     */
    private fun resetData() {
        if (datas == null) datas = ArrayList()
        else datas?.clear()
    }

    /**
     * Nothing is sent unless the presenter reports a logged-in user. The server result is merged
     * into the list locally and no reload follows.
     */
    private fun sendComment() {
        if (mPresenter?.isLogin(true) == true) {
            mPresenter?.addComment(goodsId, mPresenter?.userId, etKeyWords.editableText, parentId, false, 1, 0, object : ResultCallback<AddCommentBean?> {
                override fun callBack(code: Int, taskResult: AddCommentBean?) {
                    if (code == 1) {
                        val currTimestamp = System.currentTimeMillis()
                        if (parentId > 0) {//是一条评论回复需要添加回复到父节点下
                            // The reply is built from the server result, with the device clock as
                            // its creation time and the current user's icon as its picture.
                            val reply = GoodsCommentReply()
                            reply.anonym = taskResult?.anonym
                            reply.content = taskResult?.content
                            reply.created = currTimestamp
                            reply.head_pic = mPresenter?.userIcon
                            reply.id = taskResult?.id
                            reply.starLevel = taskResult?.starLevel
                            reply.status = taskResult?.status
                            // Every row whose id matches openId gets the reply, is opened and is
                            // redrawn with payload 1.
                            for (i in 0 until (datas?.size ?: 0)) {
                                val longItem = datas?.get(i)
                                if (longItem != null && longItem.id != null && longItem.id == openId) {
                                    longItem.isOpen = true
                                    longItem.goodsCommentReplyList?.add(reply)
                                    homeRecyAdapter?.notifyItemChanged(i, 1)
                                }
                            }
                        } else {//是一条评论需要添加到列表开头
                            // The new comment gets an empty reply list, so later replies to it can
                            // be appended.
                            val item = CommentsBean(taskResult?.anonym, taskResult?.content, currTimestamp, mPresenter?.token,
                                    ArrayList(), taskResult?.goodsId, taskResult?.id)
                            item.head_pic = mPresenter?.userIcon ?: null
                            // It is inserted at the head, the list is fully redrawn and scrolled
                            // to the top. commentCount then rises, for example from 5 to 6, and
                            // the title is refreshed.
                            datas?.add(0, item)
                            homeRecyAdapter?.notifyDataSetChanged()
                            swipe_target.scrollToPosition(0)
                            commentCount++//评论数自增
                            commentCount()
                        }
                        // Runs for both kinds of post, so the next send is a top-level comment
                        // unless the reply button is tapped again; openId is not reset.
                        parentId = 0
                        etKeyWords.setText("")
                        hideSoftKeyboard()
                    }
                }
            })
        }
    }

    fun commentLike(code: Int, result: LikeBean?) {
    }

    fun commentUnLike(code: Int, result: LikeBean?) {
    }

    /**
     * A count of 0 or less shows the plain title, and any positive count is formatted into the
     * title string.
     */
    private fun commentCount() {
        if (commentCount > 0) tvBarTitle.text = String.format(getString(R.string.how_many_comments), commentCount)
        else tvBarTitle.text = getString(R.string.comment)
    }

    override fun onDestroy() {
        //通知列表刷新
        EventBus.getDefault().post(EventRefresh(2, "CommentAct", "商品评论列表"))
        // The event is posted before super.onDestroy, while the activity is still alive.
        super.onDestroy()
    }
}
