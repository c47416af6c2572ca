/*
 * Shows the comment thread of one post as a paged, pull-to-refresh list and lets the signed-in
 * user post comments or replies, like or dislike them, expand replies, and delete or report them.
 * initView reads the post id, the comment to open and the comment count from the launching intent,
 * and initData starts the first load through getData and the presenter's loadComments. The
 * presenter answers through listComments, which fills the shared list datas and calls prodAdapter;
 * prodAdapter builds the adapter once and afterwards only notifies it. The fields parentId, openId
 * and atToUserName form the reply target: the reply buttons set them, and sendComment and addReply
 * read them to decide between a top-level comment and a reply. After a successful post, addReply
 * inserts the new item locally instead of reloading, and then clears that target.
 */
package com.talletor.ipole.ui.post

import android.content.Intent
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.EditText
import com.aspsine.swipetoloadlayout.OnLoadMoreListener
import com.aspsine.swipetoloadlayout.OnRefreshListener
import com.talletor.base.ext.replaceText
import com.talletor.ipole.R
import com.talletor.ipole.base.BaseActivity
import com.talletor.ipole.base.BaseRecyAdapter
import com.talletor.ipole.base.BaseViewHolder
import com.talletor.ipole.bean.AtUserBean
import com.talletor.ipole.bean.Ats
import com.talletor.ipole.bean.CommentsPostBean
import com.talletor.ipole.bean.EventRefresh
import com.talletor.ipole.bean.LikeBean
import com.talletor.ipole.bean.PostAddComment
import com.talletor.ipole.bean.PostReplyComment
import com.talletor.ipole.bean.Tags
import com.talletor.ipole.bean.UserInfo
import com.talletor.ipole.global.AppConfig
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.listener.ResultCallback
import com.talletor.ipole.presenter.PostPresenter
import com.talletor.ipole.ui.post.view.PostCommentsView
import com.talletor.ipole.ui.set.FeedBackActivity
import com.talletor.ipole.ui.tags.LabelActivity
import com.talletor.ipole.ui.tags.TagDetailActivity
import com.talletor.ipole.utils.DateFormatter
import com.talletor.ipole.utils.GlideUtils
import com.talletor.ipole.utils.SelectDialog
import com.talletor.ipole.utils.ToastHelper
import com.talletor.ipole.utils.UiUtils
import com.talletor.ipole.widget.CommentPostReplyView
import com.talletor.ipole.widget.MyEmojiAppTextView
import com.talletor.ipole.widget.mention.MentionInputListener
import kotlinx.android.synthetic.main.activity_comment.*
import org.greenrobot.eventbus.EventBus

/**
 * Acts as the PostCommentsView for the PostPresenter it creates in loadPresenter, so the
 * presenter's results come back through listComments and requestFinish.
 */
class CommentPostActivity : BaseActivity<PostCommentsView, PostPresenter>(), PostCommentsView {

    fun commentLike(code: Int, bean: LikeBean?) {
    }

    fun commentUnLike(code: Int, bean: LikeBean?) {
    }

    override fun layoutResID(): Int {
        return R.layout.activity_comment
    }


    /**
     * Id of the comment or reply being answered; 0 means the next send creates a top-level
     * comment, because addReply branches on parentId > 0. It is reset to 0 when the input becomes
     * empty and after each successful send.
     */
    private var parentId: Int = 0

    /**
     * Total shown in the title bar; it starts from the intent extra and is incremented locally
     * only when a top-level comment is posted, not when a reply is posted.
     */
    private var commentCount: Int = 0

    /**
     * Name stored in the Ats entry of a locally built reply; it is set only when replying to a
     * reply and is cleared after each send.
     */
    private var atToUserName: String = ""

    /**
     * Sent to both loadComments and addComment; initView always stores a non-null value, falling
     * back to 0.
     */
    private var postId: Int? = 0

    /**
     * Id of the top-level comment whose replies should be shown expanded, and the comment under
     * which a locally posted reply is appended. The -1 default lasts only until initView, which
     * replaces it with the intent extra (default 0).
     */
    private var openId: Int = -1

    /**
     * Flag from the latest getData call; listComments reads it to decide whether to clear the list
     * before appending the new page.
     */
    private var pullDown: Boolean = false
    /**
     * Shared backing list; the adapter is built over this same object, so in-place changes show up
     * after a notify call. It stays null until the first refreshed page arrives or a comment is
     * posted.
     */
    private var datas: ArrayList<CommentsPostBean>? = null
    private var homeRecyAdapter: BaseRecyAdapter<CommentsPostBean>? = null
    /**
     * Next page to request. It resets to 1 on refresh and advances only when a non-empty page
     * arrives, e.g. after pages 1 and 2 load, page is 3, and an empty answer then shows the "no
     * more" toast instead of the empty view.
     */
    private var page = 1

    /**
     * Fixed copy of the intent's openId, sent with every load; later changes to openId from the
     * reply buttons do not affect it.
     */
    private var replyId = 0

    override fun loadPresenter(): PostPresenter {
        return PostPresenter()
    }

    override fun initView() {
        tvEmpty1.text = getString(R.string.no_data_info_ping1)
        tvEmpty2.text = getString(R.string.no_data_info_ping2)
        imgNoDataPic.setBackgroundResource(R.mipmap.no_data_pingrun)
        // Null intent or missing extra both fall back to 0.
        postId = intent?.getIntExtra("postId",0)?:0
        openId = intent?.getIntExtra("openId", 0)?:0
        replyId = openId
        commentCount = intent.getIntExtra("commentCount", 0)
        // Sets the title from the count passed in by the caller, before any comments load.
        commentCount()
        GlideUtils.loadImageWithPlaceholder(getContext0(),mPresenter?.userIcon, R.mipmap.icon_head_min,headPicView)
    }

    override fun initData() {
        // The first load is a refresh; this is the only call that passes true as the second
        // argument.
        getData(true, true)
    }


    override fun initListener() {
        tvBack.setOnClickListener(this)
        tvPublish.setOnClickListener(this)

        refreshLayout.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh() {
                // Pull-down restarts from page 1; the load-more path below keeps the current page.
                getData(true, false)
            }
        })
        refreshLayout.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                getData(false, false)
            }
        })
        // When scrolling comes to rest at the bottom, the refresh layout is put into its
        // loading-more state, so the next page is requested without a pull-up gesture.
        swipe_target.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    //到达底部
                    if (UiUtils.isScrolledToBottom(recyclerView)) {
                        //每次又重新获取
                        if (refreshLayout != null) {
                            refreshLayout.setLoadingMore(true)
                        }
                    }
                }
            }
        })
        // The keyboard's done action sends the text the same way the publish button does, after
        // closing the keyboard.
        UiUtils.setOnDoneListener(etKeyWords, object :  KeyWordListener<EditText> {
            override fun accept(data: EditText) {
                hideSoftKeyboard()
                sendComment()
            }
        })
        // Typing "@" removes the trigger text and opens LabelActivity to pick users; the choice
        // comes back through onActivityResult.
        etKeyWords.setOnMentionInputListener(object : MentionInputListener{
            override fun onMentionTrigger(text: String?) {
                if (text == "@"){
                    etKeyWords.replaceText("")
                    val intent = Intent(getContext0(), LabelActivity::class.java)
                    startActivityForResult(intent,1)
                }
            }
        })
        // Emptying the input drops any reply target, so the next send becomes a top-level comment.
        etKeyWords.setEmptyListener(object : KeyWordListener<Boolean>{
            override fun accept(data: Boolean) {
                parentId = 0
                atToUserName = ""
            }
        })
        // Input is capped at 250 characters.
        addLimitAndFilter(etKeyWords,250)
    }

    /**
     * Called when any request ends; it stops both the refresh and the load-more spinners, since
     * either one may be running.
     */
    override fun requestFinish() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false)
        }
        if (refreshLayout != null) {
            refreshLayout.setLoadingMore(false)
        }
    }

    /**
     * Only the result code is checked, not the request code. Each picked user with a non-empty
     * name is added to the input as an "@" mention; a null or empty list changes nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == 2){
            val atUserList = data?.getParcelableArrayListExtra<AtUserBean>("atUser")
            if (atUserList == null || atUserList.isEmpty()){
                return
            }
            for (atUserBean in atUserList){
                val atUserName = atUserBean?.userName?:""
                if (atUserName.isNotEmpty()) etKeyWords.setText(atUserName, "@")
            }
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.tvBack -> {
                finish()
            }
            R.id.tvPublish ->{
                sendComment()
            }
        }
    }




    /**
     * Stores the refresh flag for listComments, resets paging on refresh and forwards z unchanged
     * to the presenter, together with the fixed replyId.
     */
    private fun getData(pullDown: Boolean, z: Boolean) {
        this.pullDown = pullDown
        if (pullDown) {
            page = 1
        }
        mPresenter?.loadComments(postId,replyId,page, z)
    }

    /**
     * Merges one page into datas. For example, a refresh with page at 1 that returns 10 comments
     * clears datas, adds the 10 and moves page to 2. An empty answer on page 1 shows the empty
     * view, and an empty answer on a later page only shows a toast.
     */
    override fun listComments(code: Int, data: List<CommentsPostBean>) {
        if(pullDown) {
            resetData()
        }
        if (!data.isEmpty()) {
            page++
            datas?.addAll(data)
            // The comment with openId is marked open on every page that contains it, so its
            // replies appear expanded when bound.
            if (openId > 0){
                //打开指定评论
                val commentsPostBean = datas?.filter { openId == it.id }?.getOrNull(0)
                commentsPostBean?.isOpen = true
            }
            relEmpty.visibility = View.GONE
        } else{
            if (page > 1) {
                //没有更多
                ToastHelper.showMoreToast(getString(R.string.pushmsg_center_no_more_msg))
            } else {
                //空的
                relEmpty.visibility = View.VISIBLE
            }
        }
        // Called in every case, so the list is created or refreshed even when the page was empty.
        prodAdapter()
    }

    /**
     * Builds the adapter only while it or datas is missing and datas has items; if datas is still
     * empty, no adapter is created and a later call tries again. Once the adapter exists, each
     * call only triggers a full rebind.
     */
    private fun prodAdapter() {
        if (homeRecyAdapter == null || datas == null) {
            val datas = this.datas
            if(datas != null && datas.isNotEmpty()) {
                homeRecyAdapter = object : BaseRecyAdapter<CommentsPostBean>(getContext0(), datas) {
                    override fun getLayoutViewId(position: Int): Int {
                        return R.layout.item_post_comment
                    }

                    // Binds one top-level comment row, including its nested reply list and the
                    // reply-count toggle.
                    override fun convert(viewHolder: BaseViewHolder, bean: CommentsPostBean, position: Int) {
                        val replys = bean.replys
                        val userName = bean.userName ?: ""
                        val createTime = bean.created
                        val mine = DateFormatter.formatRelativeTime(createTime)
                        val replyCount = bean.replyCount ?: 0
                        val isOpen = bean.isOpen
                        val state = bean.state ?: 0
                        val content = bean.content ?: ""
                        val cbLikeNum = viewHolder.getView<CheckBox>(R.id.cbLikeNum)
                        val cbUnLike = viewHolder.getView<CheckBox>(R.id.cbUnLike)
                        val dll = viewHolder.getView<View>(R.id.dll)
                        val tvContent = viewHolder.getView<MyEmojiAppTextView>(R.id.tvContent)
                        val replyView = viewHolder.getView<CommentPostReplyView>(R.id.replyView)
                        tvContent.setBackListener(object : KeyWordListener<String>{
                            override fun accept(data: String) {
                                toUserOrTagDetail(data,bean)
                            }
                        })
                        tvContent.setText(content)
                        // State 1 means liked and 2 means disliked, matching the values the click
                        // handlers write; any other value leaves both boxes unchecked.
                        cbLikeNum.isChecked = state == 1
                        cbUnLike.isChecked = state == 2
                        viewHolder.setText(R.id.tvName, userName)
                        viewHolder.setText(R.id.tvCreateTime, mine)
                        viewHolder.setText(R.id.cbLikeNum, "${bean.likeCount}")
                        viewHolder.setText(R.id.cbUnLike, "${bean.unLikeCount}")
                        viewHolder.setText(R.id.cbComment, "$replyCount")
                        viewHolder.setImage(context, AppConfig.toSafeString(bean.headPic), R.mipmap.header, R.id.imgHead)
                        // The reply view reports the clicked child view and the reply's index (as
                        // code); this row's position is added so that doMethod can update the
                        // right row. The callback keeps the position from bind time.
                        replyView.setData(bean.replys, object : ResultCallback<View> {
                            override fun callBack(code: Int, data: View?) {
                                doMethod(data!!,replys, code, position)
                            }
                        },mPresenter?.userId)
                        // The expand toggle is hidden when a comment has no replies.
                        if (replyCount > 0) {
                            viewHolder.setVisibility(R.id.cbRepliesNum, View.VISIBLE)
                        } else {
                            viewHolder.setVisibility(R.id.cbRepliesNum, View.GONE)
                        }
                        var repliesNum: String
                        // isOpen picks the label format and whether the reply list is visible;
                        // cbRepliesNum flips it.
                        if (isOpen) {
                            repliesNum = String.format(getString(R.string.view_reply1), replyCount)
                            viewHolder.setChecked(R.id.cbRepliesNum, true)
                            viewHolder.setVisibility(R.id.replyView, View.VISIBLE)
                        } else {
                            repliesNum = String.format(getString(R.string.view_reply), replyCount)
                            viewHolder.setChecked(R.id.cbRepliesNum, false)
                            viewHolder.setVisibility(R.id.replyView, View.GONE)
                        }

                        viewHolder.setText(R.id.cbRepliesNum, repliesNum)
                        // The divider is hidden only on the last row, so rows must be rebound when
                        // the last row changes.
                        if (position == itemCount - 1) {
                            dll.visibility = View.INVISIBLE
                        } else {
                            dll.visibility = View.VISIBLE
                        }
                    }
                }
                // One listener covers the child views whose ids are listed after it; e is the
                // clicked row's adapter position and indexes datas directly.
                homeRecyAdapter?.setOnViewInItemClickListener(object : BaseRecyAdapter.OnItemChildClickListener {
                    override fun onItemChildClick(v: View, e: Int) {
                        if (datas == null || datas.isEmpty()) {
                            return
                        }
                        val bean = datas[e]
                        when (v.id) {
                            // Opens the author's profile only when the id is positive; a missing
                            // id becomes 0 and is ignored.
                            R.id.imgHead , R.id.tvName->{
                                val id = datas[e].userId?:0
                                if (id > 0) {
                                    mPresenter?.toUserDetail(id)
                                }
                            }
                            // The checkbox has already toggled, so isChecked is the requested
                            // state. On failure the box is reverted; on success the state and both
                            // counts are taken from the server reply, the row is refreshed with
                            // payload 1, and an event asks listeners to refresh user info.
                            R.id.cbLikeNum -> {//评论点赞
                                if (bean == null) {
                                    return
                                }
                                val cbLikeNum = v as CheckBox
                                val isChecked = cbLikeNum.isChecked
                                mPresenter?.likeComment(bean.id, isChecked,object : ResultCallback<LikeBean?>{
                                    override fun callBack(code: Int, data: LikeBean?) {
                                        cbLikeNum.isChecked = if (code == 1) isChecked else !isChecked
                                        if (code == 1 && data != null) {
                                            if (isChecked){
                                                bean.state = 1
                                            }else{
                                                bean.state = 0
                                            }
                                            bean.likeCount = data.likeCount
                                            bean.unLikeCount = data.unLikeCount
                                            homeRecyAdapter?.notifyItemChanged(e,1)
                                            EventBus.getDefault().post(EventRefresh(0, "refreshUserInfo", "帖子评论点赞"))
                                        }
                                    }
                                })
                            }
                            // Mirrors the like branch, but a successful check sets state 2
                            // (disliked), and unchecking resets it to 0.
                            R.id.cbUnLike -> {//评论点踩
                                if (bean == null) {
                                    return
                                }
                                val cbLikeNum = v as CheckBox
                                val isChecked = cbLikeNum.isChecked
                                mPresenter?.dislikeComment(bean.id, isChecked,object : ResultCallback<LikeBean?>{
                                    override fun callBack(code: Int, data: LikeBean?) {
                                        cbLikeNum.isChecked = if (code == 1) isChecked else !isChecked
                                        if (code == 1 && data != null) {
                                            if (isChecked){
                                                bean.state = 2
                                            }else{
                                                bean.state = 0
                                            }
                                            bean.likeCount = data.likeCount
                                            bean.unLikeCount = data.unLikeCount
                                            homeRecyAdapter?.notifyItemChanged(e,1)
                                            EventBus.getDefault().post(EventRefresh(0, "refreshUserInfo", "帖子评论点踩"))
                                        }
                                    }
                                })
                            }
                            // Replying to a top-level comment targets it both as parent and as the
                            // comment to append under; no name is prefilled, and the keyboard
                            // opens on the input.
                            R.id.cbComment -> {//回复
                                if (bean == null) {
                                    return
                                }
                                atToUserName = ""
                                openId = bean.id?:0
                                parentId = bean.id?:0
                                etKeyWords.text.clear()
                                showSoftKeyboardAndFocus(etKeyWords,true)
                            }
                            // After a successful delete, the row is removed with an animation. A
                            // full rebind 500 ms later refreshes the positions captured by the
                            // reply callbacks and the last-row divider.
                            R.id.cbMore -> {//更多
                               complaint(bean?.userId,bean?.id,object : KeyWordListener<Boolean>{
                                   override fun accept(data: Boolean) {
                                       EventBus.getDefault().post(EventRefresh(1,"refreshPost",""))
                                       showToast(getString(R.string.delete_comment_successfully))
                                       datas?.removeAt(e)
                                       homeRecyAdapter?.notifyItemRemoved(e)
                                       swipe_target.postDelayed(object : Runnable {
                                           override fun run() {
                                               homeRecyAdapter?.notifyDataSetChanged()
                                           }
                                       }, 500)
                                   }
                               })
                            }
                            // Toggles only the clicked comment's expanded state and rebinds that
                            // row.
                            R.id.cbRepliesNum -> {//展开
                                if (bean != null) {
                                    bean.isOpen = !(bean.isOpen)
                                    homeRecyAdapter?.notifyItemChanged(e,1)
                                }
                            }
                        }
                    }
                }, R.id.imgHead, R.id.tvName, R.id.cbLikeNum, R.id.cbUnLike, R.id.cbRepliesNum, R.id.cbComment, R.id.cbMore)
                // Runs only when the adapter is first created; later data changes go through the
                // notify calls.
                val linearLayoutManager = LinearLayoutManager(getContext0())
                swipe_target.setHasFixedSize(true)
                swipe_target.layoutManager = linearLayoutManager
                swipe_target.isFocusable = false
                swipe_target.isFocusableInTouchMode = false
                swipe_target.itemAnimator = DefaultItemAnimator()
                swipe_target.adapter = homeRecyAdapter
            }
        } else {
            homeRecyAdapter?.notifyDataSetChanged()
        }
    }

    @Synchronized
    private fun toUserOrTagDetail(text: String, item: CommentsPostBean) {
        if (text.contains("@") && text.length > 1){
            val keyWords = text.substring(1)
            val list = arrayListOf(keyWords)
            mPresenter?.fetchUserInfos(list,object : ResultCallback<List<UserInfo>?>{
                override fun callBack(code: Int, data: List<UserInfo>?) {
                    if (data == null || data.isEmpty()){
                        return
                    }
                    val id = data[0].id
                    if (id > 0) {
                        mPresenter?.toUserDetail(id)
                    }
                }
            })
            return
        }
        if (text.contains("#") && text.length > 1){
            val keyWords = text.substring(1)
            val list = arrayListOf(keyWords)
            mPresenter?.fetchTags(list,object : ResultCallback<List<Tags>?>{
                override fun callBack(code: Int, data: List<Tags>?) {
                    if (data == null || data.isEmpty()){
                        return
                    }
                    val tag = data[0]
                    val id = tag.id?:0
                    if (id > 0) {
                        val mIntent = Intent(getContext0(), TagDetailActivity::class.java)
                        mIntent.putExtra("tagId", id)
                        startActivity(mIntent)
                    }
                }
            })
        }
    }

    /**
     * Handles clicks inside the reply list of row i: e is the reply's index in replys, and each
     * change rebinds row i. Unlike the top-level branches, the like and dislike branches here post
     * no refresh event.
     */
    private fun doMethod(view: View, replys: ArrayList<PostReplyComment>?, e: Int, i: Int) {
        if (replys == null || replys.isEmpty()) {
            return
        }
        val bean = replys[e]
        when (view.id) {
            R.id.imgHead , R.id.tvName->{
                val id = bean.userId?:0
                if (id > 0) {
                    mPresenter?.toUserDetail(id)
                }
            }
            // Same revert-on-failure rule as for top-level comments, applied to the reply bean.
            R.id.cbLikeNum -> {
                val cbLikeNum = view as CheckBox
                val isChecked = cbLikeNum.isChecked
                mPresenter?.likeComment(bean.id, isChecked,object : ResultCallback<LikeBean?>{
                    override fun callBack(code: Int, data: LikeBean?) {
                        cbLikeNum.isChecked = if (code == 1) isChecked else !isChecked
                        if (code == 1 && data != null) {
                            if (isChecked){
                                bean.state = 1
                            }else{
                                bean.state = 0
                            }
                            bean.likeCount = data.likeCount
                            bean.unLikeCount = data.unLikeCount
                            homeRecyAdapter?.notifyItemChanged(i,1)
                        }
                    }
                })
            }
            R.id.cbUnLike -> {
                val cbLikeNum = view as CheckBox
                val isChecked = cbLikeNum.isChecked
                mPresenter?.dislikeComment(bean.id, isChecked,object : ResultCallback<LikeBean?>{
                    override fun callBack(code: Int, data: LikeBean?) {
                        cbLikeNum.isChecked = if (code == 1) isChecked else !isChecked
                        if (code == 1 && data != null) {
                            if (isChecked){
                                bean.state = 2
                            }else{
                                bean.state = 0
                            }
                            bean.likeCount = data.likeCount
                            bean.unLikeCount = data.unLikeCount
                            homeRecyAdapter?.notifyItemChanged(i,1)
                        }
                    }
                })
            }
            // Replying to a reply: openId points at the enclosing comment, so the new reply is
            // appended there; parentId points at the reply itself; and the enclosing comment's
            // author goes into atToUserName. The input is prefilled with an "@" mention of the
            // reply's author only when that name is known.
            R.id.cbComment -> {//回复
                openId = datas?.get(i)?.id?:0
                atToUserName = datas?.get(i)?.userName?:""
                parentId = bean.id?:0
                val userName = bean.userName?:""
                if (userName.isNotEmpty()) {
                    etKeyWords.text.clear()
                    etKeyWords.setText(userName, "@")
                }
                showSoftKeyboardAndFocus(etKeyWords, true)
            }
            // On delete, the enclosing comment's reply count is lowered but not below 0, and the
            // reply is removed from the shared list before the row is rebound.
            R.id.cbMore -> {
                complaint(bean.userId,bean.id,object : KeyWordListener<Boolean>{
                    override fun accept(data: Boolean) {
                        val replyCount = datas?.get(i)?.replyCount?:0
                        if (replyCount > 0) datas?.get(i)?.replyCount = replyCount - 1
                        showToast(getString(R.string.delete_reply))
                        replys.removeAt(e)
                        homeRecyAdapter?.notifyItemChanged(i)
                        homeRecyAdapter?.notifyDataSetChanged()
                        EventBus.getDefault().post(EventRefresh(1,"refreshPost",""))
                    }
                })
            }
        }
    }

    /**
     * Clears the existing list in place rather than replacing it, so the adapter built over the
     * same object stays in sync.
     */
    private fun resetData() {
        if(datas == null){
            datas = ArrayList()
        }else{
            datas?.clear()
        }
    }

    /**
     * Shows a one-item menu. For the current user's own content, the item deletes it and passes
     * listener on to the presenter; for anyone else's, the item opens ComplaintActivity with
     * target type "REPLY" and the target id. Ownership is decided by comparing with the
     * presenter's userId.
     */
    private fun complaint(userId: Int?, targetId: Int?,listener: KeyWordListener<Boolean>){
        val list = ArrayList<String>()
        if (userId == mPresenter?.userId){
            list.add(getString(R.string.delete_post))
        }else{
            list.add(getString(R.string.complaint))
        }
        showDialog(object : SelectDialog.ItemSelectListener{
            override fun onItemPicked(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                if (position == 0){
                    if (userId == mPresenter?.userId){
                        mPresenter?.deleteComment(targetId?:0,listener)
                    }else{
                        val mIntent = Intent(getContext0(), ComplaintActivity::class.java)
                        mIntent.putExtra("targetType", "REPLY")
                        mIntent.putExtra("targetId", targetId)
                        startActivity(mIntent)
                    }
                }
            }
        },list)
    }


    private fun feedBack(){
        val list = ArrayList<String>()
        list.add(getString(R.string.feedback))
        showDialog(object : SelectDialog.ItemSelectListener{
            override fun onItemPicked(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                if (position == 0){
                    val mIntent = Intent(getContext0(), FeedBackActivity::class.java)
                    startActivity(mIntent)
                }
            }
        },list)
    }

    /**
     * Sends only when isLogin(true) reports a logged-in user. Mentioned names are resolved to user
     * ids first; if that lookup returns nothing, nothing is sent. With no mentions, the text is
     * sent with an empty id list.
     */
    private fun sendComment() {
        if (mPresenter?.isLogin(true) == true) {
            val usernames = etKeyWords.getMentionList("@", true)
            if (usernames == null || usernames.isEmpty()){
                addReply(ArrayList())
            }else{
                mPresenter?.fetchUserInfos(usernames,object : ResultCallback<List<UserInfo>?>{
                    override fun callBack(code: Int, data: List<UserInfo>?) {
                        if (data == null || data.isEmpty()){
                            return
                        }
                        val ids = ArrayList<Int>()
                        for (item in data){
                            ids.add(item.id)
                        }
                        addReply(ids)
                    }
                })
            }
        }
    }

    /**
     * Posts the input text with the current parentId. On success (code 1), the new item is built
     * locally from the response: a reply when parentId > 0, otherwise a top-level comment placed
     * first. The reply target, the input and the keyboard are then reset, and two refresh events
     * are posted.
     */
    private fun addReply(list: ArrayList<Int>) {
        val userId = mPresenter?.userId
        mPresenter?.addComment(postId,userId,etKeyWords.editableText,parentId,false,1,0,list,object: ResultCallback<PostAddComment?>{
            override fun callBack(code: Int, data: PostAddComment?) {
                if (code == 1) {
                    // The creation time comes from the device clock at the moment the response
                    // arrives, not from the response.
                    val returnTime = System.currentTimeMillis()
                    if (parentId > 0) {
                        val postReplyComment = PostReplyComment()
                        postReplyComment.anonym = data?.anonym
                        postReplyComment.content = data?.content
                        postReplyComment.created = returnTime
                        postReplyComment.headPic = mPresenter?.userIcon
                        postReplyComment.userName = mPresenter?.token
                        postReplyComment.userId = mPresenter?.userId
                        postReplyComment.id = data?.id
                        postReplyComment.starLevel = data?.starLevel
                        postReplyComment.status = data?.status
                        val list = ArrayList<Ats>()
                        val ats = Ats()
                        ats.userId = data?.userId
                        ats.userName = atToUserName
                        list.add(ats)
                        postReplyComment.ats = list.toList()
                        val size = datas?.size?:0
                        for (i in 0 until size){
                            val comments = datas?.get(i)
                            if (comments != null){
                                // Every loaded comment whose id equals openId gets the reply, is
                                // expanded and has its count raised by 1.
                                if (comments.id != null && comments.id == openId){
                                    if (comments.replys == null){
                                        comments.replys = ArrayList()
                                    }
                                    comments.isOpen = true
                                    comments.replys?.add(postReplyComment)
                                    val replyCount = comments.replyCount
                                    comments.replyCount = (replyCount?:0) + 1
                                    homeRecyAdapter?.notifyItemChanged(i,1)
                                }
                            }
                        }
                    }else{
                        if (datas == null){datas = ArrayList()}
                        val commentsPostBean = CommentsPostBean()
                        commentsPostBean.anonym = data?.anonym
                        commentsPostBean.content = data?.content
                        commentsPostBean.created = returnTime
                        commentsPostBean.userName = mPresenter?.token
                        commentsPostBean.replys = ArrayList()
                        commentsPostBean.postId = data?.postId
                        commentsPostBean.headPic = mPresenter?.userIcon
                        commentsPostBean.id = data?.id
                        commentsPostBean.userId = data?.userId
                        // Both branches add the item; on an empty list, index 0 and the end are
                        // the same place.
                        if (datas == null || datas!!.isEmpty()) {
                            datas?.add(commentsPostBean)
                        } else {
                            datas?.add(0,commentsPostBean)
                        }
                        // This creates the adapter when this is the first comment of an empty
                        // post, and otherwise only rebinds.
                        prodAdapter()
                        // Scrolls to the top so the new comment is visible.
                        swipe_target.scrollToPosition(0)
                        //评论数加1
                        ++commentCount
                        commentCount()
                        relEmpty.visibility = View.GONE
                    }
                    parentId = 0
                    atToUserName = ""
                    etKeyWords.setText("")
                    hideSoftKeyboard()
                    EventBus.getDefault().post(EventRefresh(2, "refreshUserInfo", "帖子评论列表"))
                    EventBus.getDefault().post(EventRefresh(2, "refreshPost", "帖子评论列表"))
                }
            }
        })
    }

    /**
     * Shows the count in the title when it is positive; for 0 or less, the plain "comment" title
     * is shown.
     */
    private fun commentCount(){
        if (commentCount > 0){
            val text = String.format(getString(R.string.how_many_comments), commentCount)
            tvBarTitle.text = text
        }else{
            tvBarTitle.text = getString(R.string.comment)
        }
    }

}
