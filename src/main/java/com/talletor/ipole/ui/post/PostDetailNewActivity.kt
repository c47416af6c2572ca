/*
 * Shows one post with its picture carousel, description, like, dislike and favorite controls, and
 * a paged list of comments with nested replies. It also lets the user comment, reply, mention
 * users, report, edit or delete. initData reads postId and openId from the intent and calls
 * loadData, which asks PostPresenter2 for one page. The answer arrives in post(): on page 1 it
 * refreshes the header counters and showGoods, and on every page it passes the reply list to
 * comment() and then setOrUpdateAdapter. The fields page, pullDown, datas, parentId, openId and
 * atToUserName carry state between the loading callbacks, the list click handlers and addReply, so
 * a reply target chosen by a click is used by the next send and cleared after success. Incoming
 * EventBus events set needToRefresh, and onResume then reloads page 1 once.
 */
package com.talletor.ipole.ui.post

import android.content.Intent
import android.os.Parcelable
import android.support.v7.widget.LinearLayoutManager
import android.util.SparseIntArray
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RelativeLayout
import com.aspsine.swipetoloadlayout.OnLoadMoreListener
import com.aspsine.swipetoloadlayout.OnRefreshListener
import com.talletor.base.ext.initEditText
import com.talletor.base.ext.replaceText
import com.talletor.ipole.R
import com.talletor.ipole.adapter.ProductLoopViewAdapter
import com.talletor.ipole.base.BaseActivity
import com.talletor.ipole.base.BaseRecyAdapter
import com.talletor.ipole.base.BaseViewHolder
import com.talletor.ipole.bean.AtUserBean
import com.talletor.ipole.bean.Ats
import com.talletor.ipole.bean.EventRefresh
import com.talletor.ipole.bean.HeadPicture
import com.talletor.ipole.bean.LikeBean
import com.talletor.ipole.bean.Post
import com.talletor.ipole.bean.PostAddComment
import com.talletor.ipole.bean.PostDetailNewBean
import com.talletor.ipole.bean.PostReplyComment
import com.talletor.ipole.bean.PubPostBean
import com.talletor.ipole.bean.ReplyVos
import com.talletor.ipole.bean.Tags
import com.talletor.ipole.bean.UserInfo
import com.talletor.ipole.global.AppConfig
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.listener.ResultCallback
import com.talletor.ipole.presenter.PostPresenter2
import com.talletor.ipole.ui.post.view.PostDetailNewView
import com.talletor.ipole.ui.set.ReportBackActivity
import com.talletor.ipole.ui.tags.LabelActivity
import com.talletor.ipole.ui.tags.TagDetailActivity
import com.talletor.ipole.utils.DateFormatter
import com.talletor.ipole.utils.GlideUtils
import com.talletor.ipole.utils.Logger
import com.talletor.ipole.utils.ScreenUtils
import com.talletor.ipole.utils.SelectDialog
import com.talletor.ipole.utils.ToastHelper
import com.talletor.ipole.utils.UiUtils
import com.talletor.ipole.widget.CommentPostReplyView2
import com.talletor.ipole.widget.MyEmojiAppTextView
import com.talletor.ipole.widget.expandtextview.ExpandableTextView1
import com.talletor.ipole.widget.ext.gotoUserDetailWithJwtVerify
import com.talletor.ipole.widget.mention.MentionInputListener
import java.io.Serializable
import kotlinx.android.synthetic.main.activity_post_detail_new.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * 新版本的帖子详情页
 */
class PostDetailNewActivity : BaseActivity<PostDetailNewView, PostPresenter2>(),
    PostDetailNewView, ExpandableTextView1.OnExpandListener {

    override fun loadPresenter() = PostPresenter2()

    /**
     * Post from the latest page-1 response; feedBack compares its userId with the logged-in user,
     * and the edit and delete actions read it.
     */
    var postData: Post? = null
    /**
     * Tags of the post, emptied and refilled on each page-1 response; showGoods appends them as
     * #name and editing passes them on as a Serializable extra.
     */
    var tags:ArrayList<Tags>? = null
    /**
     * Mention entries from the page-1 response, handed to the description's click handler when an
     * @ name is tapped.
     */
    private var ats: ArrayList<Ats>? = null
    /**
     * Taken from the intent first, then replaced by the id of the loaded post, or 0 when the
     * response has no post.
     */
    var postId: Int = 0
    /**
     * Author of the post, set at the end of showGoods and 0 before the first load; JVM callers see
     * the getter as postUserId.
     */
    @get:JvmName("postUserId") var userId: Int = 0//文章的用户
    private var commentCount: Int? = 0
    /**
     * Sent with every loadPostDetail request; it starts equal to openId and becomes the id of a
     * newly added top-level comment.
     */
    private var replyId: Int = -1
    /**
     * Id of the comment whose replies are targeted. It is -1 before initData and 0 when the intent
     * has no extra; while above 0 every loaded comment is opened, and addReply appends new replies
     * to the comment with this id.
     */
    private var openId: Int = -1
    private var likeCount: Int? = 0
    private var unLikeCount: Int? = 0
    private var collectCount: Int? = 0
    /**
     * 0 means the next send is a top-level comment; a positive value is the id of the comment or
     * reply being answered.
     */
    private var parentId: Int = 0
    /**
     * Page to request next: reset to 1 on a pull-down and increased only when a page actually
     * returns comments.
     */
    private var page: Int = 1
    /**
     * Remembers whether the pending request is a refresh, so comment() knows to clear datas before
     * appending the new page.
     */
    private var pullDown = false
    /**
     * Comment list shown by recyAdapter; resetData clears it in place and the click handlers index
     * into it by adapter position.
     */
    private var datas: ArrayList<ReplyVos>? = null
    private var recyAdapter: BaseRecyAdapter<ReplyVos>? = null
    /**
     * Lets the first-row highlight and its countdown run only once for the lifetime of this
     * activity.
     */
    private var isFirst = true
    /**
     * Name placed in the single Ats entry of a locally built reply; cleared whenever the reply
     * target is reset.
     */
    private var atToUserName = ""

    override fun initView() {
        tvBarTitle.text = getString(R.string.post_num)
        //帖子详情
        tvRight.alpha = 0f
        // The right-hand text starts hidden and fully transparent; the scroll listener set in
        // initListener fades it in.
        tvRight.visibility = View.GONE
    }

    override fun initData() {
        // A missing postId extra yields 0; the real id is taken from the response in post().
        postId = intent.getIntExtra("postId", 0)
        // openId falls back to 0 without the extra, so replyId also starts at 0 unless a comment
        // was targeted by the caller.
        openId = intent?.getIntExtra("openId", 0) ?: 0
        replyId = openId
        // The first request asks for page 1 with the first flag set; later refreshes pass false.
        loadData(true,true)
    }

    override fun initListener() {
        tvBack.setOnClickListener(this)
        tvRight.setOnClickListener(this)
        tvOperating.setOnClickListener(this)
        cbCollect.setOnClickListener(this)
        cbLike.setOnClickListener(this)
        cbDisLike.setOnClickListener(this)
        tvPublish.setOnClickListener(this)
        llUser.setOnClickListener(this)
        cbDelete.setOnClickListener(this)
        refreshLayout.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh() {
                // Pull-to-refresh reloads page 1, which also clears the comment list in comment().
                loadData(true,false)
            }
        })
        refreshLayout.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                // Load-more asks for the current page number, which comment() already moved past
                // the last loaded page.
                loadData(false,false)
            }
        })

        // Scroll distance over which the right-hand text fades from transparent to opaque.
        val v1 = getDimen_(R.dimen.dp50)
        //上滑时逐渐显示右侧文字
        swipe_target.scrollEvent(object : KeyWordListener<Any> {
            override fun accept(data: Any) {
                // Worked example: if v1 were 150, scrollY 75 gives alpha 0.5 and the text visible,
                // scrollY 0 gives alpha 0 and hides it, and anything beyond 150 keeps it fully
                // opaque.
                val scrollY = (data as Number).toInt()
                if (scrollY.toFloat() <= v1) {
                    val alpha = scrollY * 1.0f / v1
                    tvRight.alpha = alpha
                    if (alpha == 0f) {
                        tvRight.visibility = View.GONE
                    } else {
                        tvRight.visibility = View.VISIBLE
                    }
                } else {
                    tvRight.alpha = 1f
                }
            }
        })
        // Pressing the keyboard's done action hides the keyboard and sends the text as a comment.
        UiUtils.setOnDoneListener(etKeyWords1, object : KeyWordListener<EditText> {
            override fun accept(data: EditText) {
                hideSoftKeyboard()
                sendComment()
            }
        })
        etKeyWords1.setOnMentionInputListener(object :MentionInputListener{
            override fun onMentionTrigger(mention: String?) {
                //at
                if (mention == "@") {
                    etKeyWords1?.replaceText("")
                    var intent = Intent(getContext0(), LabelActivity::class.java)
                    startActivityForResult(intent, 1)
                }
            }
        })
        // The publish button and its divider are only shown while the input has focus; INVISIBLE
        // keeps their layout space when focus leaves.
        etKeyWords1.setOnFocusChangeListener { p0, p1 ->
            if (p1) {
                tvPublish.visibility = View.VISIBLE
                vLine.visibility = View.VISIBLE
            } else {
                tvPublish.visibility = View.INVISIBLE
                vLine.visibility = View.INVISIBLE
            }
        }
        // When the input becomes empty the reply target is dropped, so the next send is a
        // top-level comment and the reply banner disappears.
        etKeyWords1.setEmptyListener(object : KeyWordListener<Boolean> {
            override fun accept(data: Boolean) {
                parentId = 0
                atToUserName = ""
                llMsg.visibility = View.GONE
            }
        })
        etKeyWords1.initEditText()
        // The comment input is capped at 250 characters.
        addLimitAndFilter(etKeyWords1, 250)
    }

    /**
     * Called after a request ends, it stops both the refresh and the load-more indicators.
     */
    override fun requestFinish() {
        refreshLayout?.isRefreshing = false
        refreshLayout?.isLoadingMore = false
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            //反馈
            R.id.tvRight, R.id.tvOperating -> {
                feedBack()
            }
            //评论末尾的x
            R.id.cbDelete -> {
                // Cancels a reply: hides the banner, empties the input and resets parentId to a
                // top-level comment.
                llMsg.visibility = View.GONE
                etKeyWords1.text?.clear()
                parentId = 0
            }
            //发布评论
            R.id.tvPublish -> {
                // The banner is hidden before sending; the text and parentId are kept until
                // addReply reports success.
                llMsg.visibility = View.GONE
                sendComment()
            }
            //返回
            R.id.tvBack -> {
                finish()
            }
            //收藏
            R.id.cbCollect -> {
                // The click has already toggled the box, so selected is the requested state; a
                // success keeps it and any other code reverts it.
                var selected = cbCollect.isChecked
                mPresenter?.toggleFavorite(postId, selected, object : ResultCallback<Any> {
                    override fun callBack(rCode: Int, info: Any?) {
                        var aft = if (rCode == 1) {
                            selected
                        } else {
                            !selected
                        }
                        cbCollect.isChecked = aft
                        // The count follows the final box state: +1 when aft is checked, -1
                        // otherwise; a null count is treated as 0.
                        var newCount = collectCount ?: 0
                        collectCount = if (aft) {
                            newCount + 1
                        } else {
                            newCount - 1
                        }
                        // eventRefresh in this class reacts to refreshPost by setting
                        // needToRefresh, so this also schedules a reload on the next onResume.
                        EventBus.getDefault().post(EventRefresh(1, "refreshPost", ""))
                    }
                })
            }
            //对帖子点赞
            R.id.cbLike -> {
                // Like on the post: counters come from the response, 0 when it is null; a success
                // also unchecks dislike, because the two states exclude each other.
                var selected = cbLike.isChecked
                mPresenter?.toggleLikePost(postId, selected, object : ResultCallback<LikeBean> {
                    override fun callBack(rCode: Int, info: LikeBean?) {
                        cbLike.text = (info?.likeCount ?: 0).toString()
                        cbDisLike.text = (info?.unLikeCount ?: 0).toString()
                        if (rCode == 1) {
                            cbLike.isChecked = selected
                            cbDisLike.isChecked = false
                        } else {
                            cbLike.isChecked = !selected
                        }
                        EventBus.getDefault().post(EventRefresh(1, "refreshPost", ""))
                    }
                })
            }
            //对帖子点踩
            R.id.cbDisLike -> {
                // Dislike on the post goes through toggleLikeComment with the post id; a success
                // unchecks like, and a failure reverts only this box.
                var selected = cbDisLike.isChecked
                mPresenter?.toggleLikeComment(postId, selected, object : ResultCallback<LikeBean> {
                    override fun callBack(rCode: Int, info: LikeBean?) {
                        cbLike.text = (info?.likeCount ?: 0).toString()
                        cbDisLike.text = (info?.unLikeCount ?: 0).toString()
                        if (rCode == 1) {
                            cbDisLike.isChecked = selected
                            cbLike.isChecked = false
                        } else {
                            cbDisLike.isChecked = !selected
                        }
                        EventBus.getDefault().post(EventRefresh(1, "refreshPost", ""))
                    }
                })
            }
            //点击用户头像
            R.id.llUser -> {
                // userId is the post author set in showGoods, so before the first load this passes
                // 0.
                mPresenter?.toUserDetail(userId)
            }
        }
    }

    /**
     * Result code 2 carries the users picked in LabelActivity; each non-empty user name is passed
     * to setText with the @ prefix.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == 2) {
            var selectTag = data?.getParcelableArrayListExtra<AtUserBean>("atUser")
            if (selectTag.isNullOrEmpty()) {
                return
            }
            etKeyWords1?.let {
                selectTag?.forEach { bean ->
                    var name = bean?.userName ?: ""
                    if (name.isNotEmpty()) {
                        etKeyWords1.setText(name, "@")
                    }
                }
            }
        }
    }

    /**
     * 发布评论
     * 先检查是否有@提示符
     */
    private fun sendComment() {
        // Sending requires a login; isLogin(true) decides, and nothing is sent when it returns
        // false.
        mPresenter?.let { it0 ->
            if (it0.isLogin(true)) {
                // Collects the names that follow @ in the input; with none, the comment goes out
                // with an empty id list.
                var atUserName = etKeyWords1.getMentionList("@", true)
                if (atUserName.isNullOrEmpty()) {
                    addReply(arrayListOf())
                } else {
                    // Mentioned names are resolved to user ids first; if the search returns
                    // nothing the comment is not sent at all.
                    mPresenter?.searchUsers(atUserName, object : ResultCallback<List<UserInfo>> {
                        override fun callBack(rCode: Int, info: List<UserInfo>?) {
                            if (info.isNullOrEmpty()) {
                                return
                            }
                            var userIds = arrayListOf<Int>()
                            info.forEach {
                                userIds.add(it.id)
                            }
                            addReply(userIds)
                        }
                    })
                }
            }
        }
    }

    /**
     * 回复评论
     */
    private fun addReply(userIds: ArrayList<Int>) {
        // Sends the input text with the current parentId, so the same call posts a top-level
        // comment (0) or a reply (positive id).
        val integer = mPresenter?.userId
        mPresenter?.addComment(postId, integer, etKeyWords1.editableText, parentId, false,
                1, 0, userIds, object : ResultCallback<PostAddComment> {
            override fun callBack(rCode: Int, info: PostAddComment?) {
                if (rCode == 1) {
                    var nowTime = System.currentTimeMillis()
                    // Reply path: the reply is built locally from the response and appended to the
                    // open comment instead of reloading the list.
                    if (parentId > 0) {
                        var replyData = PostReplyComment()
                        replyData.anonym = info?.anonym
                        replyData.content = info?.content
                        replyData.created = nowTime
                        replyData.headPic = mPresenter?.userIcon
                        replyData.userName = mPresenter?.token
                        replyData.userId = mPresenter?.userId
                        replyData.id = info?.id
                        replyData.starLevel = info?.starLevel
                        replyData.status = info?.status
                        // The reply's Ats list holds exactly one entry: atToUserName with the
                        // userId returned in the response.
                        var atList = arrayListOf<Ats>()
                        var currentAt = Ats()
                        currentAt.userId = info?.userId
                        currentAt.userName = atToUserName
                        atList.add(currentAt)
                        replyData.ats = atList.toList()
                        // Only the comment whose id equals openId receives the reply; it is
                        // opened, its replyCount goes up by one and just that row is redrawn with
                        // payload 1.
                        datas?.forEachIndexed { index, replyVos ->
                            if (replyVos?.id == openId) {
                                if (replyVos?.replys == null) {
                                    replyVos?.replys = arrayListOf<PostReplyComment>()
                                }
                                replyVos?.isOpen = true
                                replyVos?.replys?.add(replyData)
                                replyVos?.replyCount = (replyVos?.replyCount ?: 0) + 1
                                recyAdapter?.notifyItemChanged(index, 1)
                            }
                        }
                    } else {
                        // Top-level path: the new comment is put at the head of datas and replyId
                        // becomes its id for the next request.
                        if (datas == null) {
                            datas = arrayListOf()
                        }
                        var replyComment = ReplyVos()
                        replyComment.anonym = info?.anonym
                        replyComment.content = info?.content
                        replyComment.created = nowTime
                        replyComment.userName = mPresenter?.token
                        replyComment.replys = arrayListOf()
                        replyComment.postId = info?.postId
                        replyComment.headPic = mPresenter?.userIcon
                        replyComment.id = info?.id
                        replyComment.userId = info?.userId
                        replyId = info?.id ?: 0
                        if (datas.isNullOrEmpty()) {
                            datas?.add(replyComment)
                        } else {
                            datas?.add(0, replyComment)
                        }
                        // Page 1 is reloaded right away; because pullDown is true, comment()
                        // clears datas, so the server list replaces the locally inserted entry.
                        loadData(true, true)
                    }
                    // The reply target and text are cleared only after success; a failed send
                    // keeps them so the user can retry.
                    parentId = 0
                    atToUserName = ""
                    etKeyWords1.setText("")
                    hideSoftKeyboard()
                    // Two events go out: one tells listeners to refresh user info and one to
                    // refresh posts, both tagged with the comment-list source.
                    EventBus.getDefault().post(EventRefresh(2, "refreshUserInfo", "帖子评论列表"))
                    EventBus.getDefault().post(EventRefresh(2, "refreshPost", "帖子评论列表"))
                }
            }
        })
    }

    /**
     * 查询评论列表
     */
    private fun loadData(pullDown: Boolean,first: Boolean) {
        // pullDown is stored so comment() can tell a refresh from a load-more when the response
        // arrives.
        this.pullDown = pullDown
        if (pullDown) {
            page = 1
        }
        // The current user's avatar next to the input is reloaded on every request.
        GlideUtils.loadImageWithPlaceholder(getContext0(), mPresenter?.userIcon, R.mipmap.icon_head_min, imgHeadPicView)
        // post() is this view's callback for the detail response.
        mPresenter?.loadPostDetail(postId, replyId, page,first)
    }

    /**
     * A null response leaves every field and the list untouched.
     */
    override fun post(info: PostDetailNewBean?) {
        if (info == null) {
            return
        }
        // The header is only rebuilt for page 1; later pages just add comments.
        if (page == 1) {
            if (ats == null) {
                ats = arrayListOf()
            } else {
                ats?.clear()
            }
            // ats and tags are emptied before refilling, so repeated refreshes never duplicate
            // entries.
            if (!info.ats.isNullOrEmpty()) {
                ats?.addAll(info.ats!!)
            }
            if (tags == null) {
                tags = arrayListOf()
            } else {
                tags?.clear()
            }
            if (!info.tags.isNullOrEmpty()) {
                tags?.addAll(info.tags!!)
            }
            postData = info.post
            commentCount = info.commentCount ?: 0
            likeCount = info.likeCount
            unLikeCount = info.unLikeCount
            collectCount = info.collectCount ?: 0
            // postId is replaced by the loaded post's id, or 0 when the response has no post.
            postId = postData?.id ?: 0

            var favorite = info.isCollected ?: 0
            tvPingLun.text = commentCount.toString()
            cbLike.text = (likeCount ?: 0).toString()
            cbDisLike.text = (unLikeCount ?: 0).toString()
            // Post state 1 means liked and 2 means disliked; any other value leaves both boxes
            // unchecked.
            cbLike.isChecked = info.state == 1
            cbDisLike.isChecked = info.state == 2
            // The favorite box is checked only when isCollected is 1; null counts as 0.
            cbCollect.isChecked = favorite == 1
            showGoods()
        }
        // Comments are handled on every page, including page 1.
        comment(info.replyListVos)
    }

    /**
     * Advances the carousel one page with smooth scrolling; the listener set in showGoods maps the
     * growing index back into the picture list with a modulo.
     */
    fun postOneLoop(ant: Long?) {
        var curPosition = viewPager.currentItem
        viewPager.setCurrentItem(curPosition + 1, true)
    }

    /**
     * Receives the formatted post time that showDuration produces; a null text shows as empty.
     */
    override fun formatDuring(timeStr: String?) {
        tvTime.text = timeStr ?: ""
    }

    /**
     * 评论内容
     */
    private fun comment(data: List<ReplyVos>?) {
        // A refresh clears datas before appending, so the new page replaces the old list instead
        // of extending it.
        if (pullDown) {
            resetData()
        }
        if (!data.isNullOrEmpty()) {
            // page advances only when data arrives: page 1 with 10 comments makes the next request
            // page 2, while an empty page leaves page unchanged.
            page++
            datas?.addAll(data)
            // While a comment is targeted, every loaded comment has its replies expanded.
            if (openId > 0) {
                datas?.forEach {
                    it.isOpen = true
                }
            }
        } else if (page > 1) {
            // An empty page 1 shows nothing; only an empty later page shows the no-more toast.
            ToastHelper.showMoreToast(getString(R.string.pushmsg_center_no_more_msg))
        }
        // Called even when the page was empty, so a cleared list is still redrawn.
        setOrUpdateAdapter()
    }

    /**
     * Expand state of collapsible text keyed by view tag; showGoods reads key 0, and
     * SparseIntArray returns 0 for a key that was never stored.
     */
    private val mPositionsAndStates = SparseIntArray()

    /*
     *  更新BaseRecyAdapter
     * */
    private fun setOrUpdateAdapter() {
        // The adapter is built lazily on the first non-empty data; until then an empty list leaves
        // no adapter, and later calls only notify it.
        if (recyAdapter == null) {
            if (datas.isNullOrEmpty()) {
                return
            }
            recyAdapter = object : BaseRecyAdapter<ReplyVos>(getContext0(), datas) {
                override fun getLayoutViewId(viewType: Int): Int {
                    return R.layout.item_post_comment1
                }

                // Rebinds one comment row; it runs again on each notifyItemChanged, so every view
                // field is set here and none is left over from a recycled row.
                override fun convert(holder: BaseViewHolder, data: ReplyVos, position: Int) {
                    var viewMask = holder.getView<RelativeLayout>(R.id.viewMask)
                    // Row 0 gets a highlight background once; startCountdown2 reports true to
                    // remove it, and false to show the right-hand text and scroll swipe_target
                    // down by dp300.
                    if (position == 0) {
                        if (isFirst) {
                            isFirst = false
                            viewMask?.setBackgroundResource(R.color.c_F5FAFF)
                            mPresenter?.startCountdown2(object : KeyWordListener<Boolean> {
                                override fun accept(finish: Boolean) {
                                    if (finish) {
                                        viewMask?.setBackgroundResource(0)
                                    } else {
                                        tvRight.visibility = View.VISIBLE
                                        tvRight.alpha = 1f
                                        var v300 = getDimen_(R.dimen.dp300)
                                        swipe_target.scrollY = v300.toInt()
                                    }
                                }
                            })
                        }
                    } else {
                        // Other rows clear the background because recycled holders may still carry
                        // the highlight.
                        viewMask?.setBackgroundResource(0)
                    }
                    // Relative time text is derived from the comment's created timestamp.
                    val datePublish = DateFormatter.formatRelativeTime(data.created)
                    val repliesNum = data.replyCount ?: 0
                    val like = data.state ?: 0
                    val content = data.content ?: ""
                    val username = data.userName ?: ""
                    val cbLike = holder.getView<CheckBox>(R.id.cbLike)
                    val cbDisLike = holder.getView<CheckBox>(R.id.cbDisLike)
                    val contentView = holder.getView<MyEmojiAppTextView>(R.id.tvContent)
                    val replyView = holder.getView<CommentPostReplyView2>(R.id.replyView)

                    // Two listeners: backListener receives the tapped string as is, while
                    // setBackListener0 receives a bare user name that is prefixed with @ so
                    // toUserOrTagDetail takes its user branch.
                    contentView?.backListener = object :KeyWordListener<String>{
                        override fun accept(str: String) {
                            toUserOrTagDetail(str)
                        }
                    }
                    contentView?.setBackListener0(object : KeyWordListener<String> {
                        override fun accept(userName: String) {
                            toUserOrTagDetail("@${userName}")
                        }
                    })
                    contentView?.userName = username
                    // The author name is shown in front of the content with one space between
                    // them.
                    contentView?.setText("$username $content")
                    // Comment state 1 checks like and 2 checks dislike, matching the state values
                    // written by the click handlers.
                    cbLike?.isChecked = like == 1
                    cbDisLike?.isChecked = like == 2
                    holder.setText(R.id.tvCreateTime, datePublish)
                    holder.setText(R.id.cbLike, data.likeCount.toString())
                    holder.setText(R.id.cbDisLike, data.unLikeCount.toString())
                    holder.setText(R.id.cbComment, repliesNum.toString())
                    holder.setImage(context, AppConfig.toSafeString(data.headPic), R.mipmap.header, R.id.imgHeadPic)
                    /*
                    * 里面评论列表
                    * */
                    var list = data.replys
                    // Nested reply rows report clicks with rCode as the index of the reply in
                    // list; doMethod also gets the comment's position.
                    replyView?.setData(list, object : ResultCallback<View> {
                        override fun callBack(rCode: Int, info: View?) {
                            doMethod(info!!, list, rCode, position)
                        }
                    }, mPresenter?.userId)
                    // cbRepliesNum opens and closes the replies of a comment.
                    holder.setVisibility(R.id.replyView, if (data.isOpen) View.VISIBLE else View.GONE)
                }
            }

            // Child clicks are routed here for the view ids listed after the listener.
            recyAdapter?.setOnViewInItemClickListener(object : BaseRecyAdapter.OnItemChildClickListener {
                override fun onItemChildClick(v: View, position: Int) {
                    if (datas.isNullOrEmpty()) {
                        return
                    }
                    // position indexes datas directly, so it must still match the list; deletions
                    // rebind rows to keep it in step.
                    val vos = datas?.get(position)
                    when (v.id) {
                        R.id.imgHeadPic -> {
                            val toUserId = vos?.userId ?: 0
                            if (toUserId > 0) {
                                mPresenter?.toUserDetail(toUserId)
                            }
                        }
                        //评论帖子
                        R.id.cbComment -> {
                            if (datas == null) {
                                return
                            }
                            // Replying to a comment: openId and parentId both become its id, so
                            // addReply appends the reply to this row; no banner is shown on this
                            // path.
                            atToUserName = ""
                            openId = vos?.id ?: 0
                            parentId = openId
                            etKeyWords1.text?.clear()
                            showSoftKeyboardAndFocus(etKeyWords1, true)
                        }
                        //点赞其他用户帖子
                        R.id.cbLike -> {
                            if (vos == null) {
                                return
                            }
                            val cbLike = v as CheckBox
                            val selected = cbLike.isChecked
                            // Comment like: the box keeps the new state on success and reverts
                            // otherwise; on success the local state becomes 1 or 0 and the
                            // counters are copied from the response.
                            mPresenter?.toggleLikeReply(vos?.id, selected, object : ResultCallback<LikeBean> {
                                override fun callBack(rCode: Int, info: LikeBean?) {
                                    cbLike.isChecked = if (rCode == 1) {
                                        selected
                                    } else {
                                        !selected
                                    }
                                    if (rCode == 1 && info != null) {
                                        if (selected) {
                                            vos?.state = 1
                                        } else {
                                            vos?.state = 0
                                        }
                                        vos?.likeCount = info?.likeCount
                                        vos?.unLikeCount = info?.unLikeCount
                                        recyAdapter?.notifyItemChanged(position, 1)
                                        // The user-info refresh event is only posted after a
                                        // successful toggle.
                                        EventBus.getDefault().post(EventRefresh(0, "refreshUserInfo", "帖子评论点赞"))
                                    }
                                }
                            })
                        }
                        //点踩其他用户帖子
                        R.id.cbDisLike -> {
                            if (vos == null) {
                                return
                            }
                            val cbDisLike = v as CheckBox
                            val selected = cbDisLike.isChecked
                            // Comment dislike mirrors the like handler through toggleLikeSingle,
                            // writing state 2 on selection and 0 on removal.
                            mPresenter?.toggleLikeSingle(vos?.id, selected, object : ResultCallback<LikeBean> {
                                override fun callBack(rCode: Int, info: LikeBean?) {
                                    cbDisLike.isChecked = if (rCode == 1) {
                                        selected
                                    } else {
                                        !selected
                                    }
                                    if (rCode == 1 && info != null) {
                                        if (selected) {
                                            vos?.state = 2
                                        } else {
                                            vos?.state = 0
                                        }
                                        vos?.likeCount = info?.likeCount
                                        vos?.unLikeCount = info?.unLikeCount
                                        recyAdapter?.notifyItemChanged(position, 1)
                                        EventBus.getDefault().post(EventRefresh(0, "refreshUserInfo", "帖子评论点踩"))
                                    }
                                }
                            })
                        }
                        //阅读更多
                        R.id.cbRepliesNum -> {
                            if (vos != null) {
                                // Toggles whether the comment's replies are visible and redraws
                                // only that row.
                                vos.isOpen = !(vos.isOpen)
                                recyAdapter?.notifyItemChanged(position, 1)
                            }
                        }
                        //举报/删除
                        R.id.cbMore -> {
                            // Runs only after complaint's callback fires: the row is removed, then
                            // a full rebind 500 ms later gives the remaining rows their new
                            // positions for later clicks.
                            complaint(vos?.userId, vos?.id, object : KeyWordListener<Boolean> {
                                override fun accept(success: Boolean) {
                                    showToast(getString(R.string.delete_comment_successfully))
                                    datas?.removeAt(position)
                                    recyAdapter?.notifyItemRemoved(position)
                                    recyclerComment.postDelayed(Runnable {
                                        recyAdapter?.notifyDataSetChanged()
                                    }, 500)
                                    EventBus.getDefault().post(EventRefresh(0, "refreshComment", ""))
                                }
                            })
                        }
                    }
                }
            }, R.id.imgHeadPic, R.id.cbLike, R.id.cbDisLike, R.id.cbRepliesNum, R.id.cbComment, R.id.cbMore)
            var layoutManager = LinearLayoutManager(getContext0())
            // The comment list is a vertical linear list.
            layoutManager.orientation = LinearLayoutManager.VERTICAL // 设置 recyclerview 布局方式为纵向布局
            /**
             * 设置 RecyclerView 的布局管理器
             */
            recyclerComment.layoutManager = layoutManager
            /**
             * 设置适配器
             */
            recyclerComment.isNestedScrollingEnabled = false
            // Nested scrolling is off and the list cannot take focus, so the surrounding
            // swipe_target scrolls as one piece and focus stays off the list.
            recyclerComment.isFocusable = false
            recyclerComment.isFocusableInTouchMode = false
            recyclerComment.adapter = recyAdapter
        } else {
            // Existing adapter: new or cleared data is shown through a full redraw.
            recyAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Clears in place instead of assigning a new list, so a list passed to the adapter earlier is
     * the one that gets emptied.
     */
    private fun resetData() {
        if (datas == null) {
            datas = arrayListOf()
        } else {
            datas?.clear()
        }
    }

    /**
     * Handles a click inside the nested replies: rcode is the reply's index in list and position
     * is the parent comment's row.
     */
    private fun doMethod(info: View, list: ArrayList<PostReplyComment>?, rcode: Int, position: Int) {
        if (list.isNullOrEmpty()) {
            return
        }
        // An rcode outside list would throw here; an empty or null list returns before this point.
        var value = list[rcode]
        when (info.id) {
            R.id.cbLike -> {
                val cbLike = info as CheckBox
                val selected = cbLike.isChecked
                // Reply like and dislike follow the comment handlers: the box reverts on failure,
                // and on success the state and counters are updated and the parent row redrawn.
                mPresenter?.toggleLikeReply(value?.id, selected, object : ResultCallback<LikeBean> {
                    override fun callBack(rCode: Int, info: LikeBean?) {
                        cbLike.isChecked = if (rCode == 1) {
                            selected
                        } else {
                            !selected
                        }
                        if (rCode == 1 && info != null) {
                            if (selected) {
                                value.state = 1
                            } else {
                                value.state = 0
                            }
                            value.likeCount = info?.likeCount
                            value.unLikeCount = info?.unLikeCount
                            recyAdapter?.notifyItemChanged(position, 1)
                        }
                    }
                })
            }
            R.id.cbDisLike -> {
                val cbDisLike = info as CheckBox
                val selected = cbDisLike.isChecked
                mPresenter?.toggleLikeSingle(value?.id, selected, object : ResultCallback<LikeBean> {
                    override fun callBack(rCode: Int, info: LikeBean?) {
                        cbDisLike.isChecked = if (rCode == 1) {
                            selected
                        } else {
                            !selected
                        }
                        if (rCode == 1 && info != null) {
                            if (selected) {
                                value.state = 2
                            } else {
                                value.state = 0
                            }
                            value.likeCount = info?.likeCount
                            value.unLikeCount = info?.unLikeCount
                            recyAdapter?.notifyItemChanged(position, 1)
                        }
                    }
                })
            }
            R.id.cbComment -> {
                // Replying to a reply: openId becomes the parent comment so addReply appends
                // there, parentId becomes the reply's id, and atToUserName takes the parent
                // comment author's name.
                openId = datas?.get(position)?.id ?: 0
                atToUserName = datas?.get(position)?.userName ?: ""
                parentId = value?.id ?: 0
                val atName = value?.userName ?: ""
                // With a known author, the input is reset to that @name and the banner shows who
                // is being answered; the keyboard opens in either case.
                if (atName.isNotEmpty()) {
                    etKeyWords1.text?.clear()
                    etKeyWords1.setText(atName, "@")
                    llMsg.visibility = View.VISIBLE
                    tvMsgInfo.text = getString(R.string.replying, atName)
                }
                showSoftKeyboardAndFocus(etKeyWords1, true)
            }
            R.id.cbMore -> {
                complaint(value?.userId, value?.id, object : KeyWordListener<Boolean> {
                    override fun accept(success: Boolean) {
                        showToast(getString(R.string.delete_reply))
                        // The reply is removed from the nested list itself and the whole list is
                        // redrawn.
                        list.removeAt(rcode)
                        recyAdapter?.notifyItemChanged(position)
                        recyAdapter?.notifyDataSetChanged()
                        EventBus.getDefault().post(EventRefresh(0, "refreshComment", ""))
                    }
                })
            }
            // A tap on an avatar or author name opens that user's profile when the id is positive.
            R.id.imgHeadPic, R.id.tvAuthor -> {
                var toUserId = value?.userId ?: 0
                if (toUserId > 0) {
                    mPresenter?.toUserDetail(toUserId)
                }
            }
        }
    }

    /**
     * Builds a one-entry menu: delete for the user's own item, complaint otherwise; only position
     * 0 is handled, and the replyId parameter hides the field of the same name.
     */
    private fun complaint(userId: Int?, replyId: Int?, callBack: KeyWordListener<Boolean>) {
        var list = arrayListOf<String>()
        //假如是自己发送的，则出现删除标签
        if (userId == mPresenter?.userId) {
            list.add(getString(R.string.delete_post))
        } else {
            list.add(getString(R.string.complaint))
        }
        showDialog(object :SelectDialog.ItemSelectListener{
            /**
             * 当指定项被选中时执行的回调.
             * @param parent 被选中条目所在的容器视图
             * @param view 被选中的组件
             * @param position 被选中条目的位置
             * @param id 被选中条目的Id
             */
            override fun onItemPicked(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                when (position) {
                    //删除 or 投诉
                    0 -> {
                        if (userId == mPresenter?.userId) {
                            // Deletion passes callBack to deleteComment, so the caller's removal
                            // code runs through the presenter; a null id becomes 0.
                            mPresenter?.deleteComment(replyId ?: 0, callBack)
                        } else {
                            // Others' replies open ComplaintActivity with the REPLY type and the
                            // reply id.
                            var intent = Intent(getContext0(), ComplaintActivity::class.java)
                            intent.putExtra("targetType", "REPLY")//投诉的内容：REPLY(回复) POST（帖子）
                            intent.putExtra("targetId",replyId )//投诉/举报的目标Id（帖子 or 回复）
                            startActivity(intent)
                        }
                    }
                }
            }
        },list)
    }

    /**
     * The post's owner gets edit and delete entries; everyone else gets a single report entry.
     */
    private fun feedBack(){
        val dd1 = ArrayList<String>()
        if (postData?.userId == mPresenter?.userId){
            dd1.add(getString(R.string.edit_post))
            dd1.add(getString(R.string.delete_post))
        }else{
            dd1.add(getString(R.string.report_me))
        }
        showDialog(FeedbackItemListener(),dd1)
    }

    /**
     * Handles picks from the feedBack menu: position 0 means edit or report, position 1 exists
     * only in the owner's menu and means delete.
     */
    inner class FeedbackItemListener : SelectDialog.ItemSelectListener {
        override fun onItemPicked(parent: AdapterView<*>, view: View, position: Int, p3: Long) {
            when (position) {//点击的第几项
                0 -> {
                    // Ownership here is read from userId, which showGoods sets from the same post,
                    // so it agrees with the check in feedBack.
                    if (userId == mPresenter?.userId) {//编辑帖子
                        var intent = Intent(getContext0(), PubPostActivity::class.java)
                        intent.putExtra("upDateFlag", 1)
                        // Edit mode is flagged with upDateFlag 1, and the post and its tags are
                        // passed along for prefilling.
                        intent.putExtra("postInfo", postData as Parcelable?)
                        intent.putExtra("tags",tags as Serializable?)
                        startActivity(intent)
                    } else {//举报
                        var intent = Intent(getContext0(), ReportBackActivity::class.java)
                        intent.putExtra("targetType","POST")//需要举报的类型：POST（帖子）
                        intent.putExtra("targetId",postId)//举报的id
                        startActivity(intent)
                    }
                }
                1 -> {//删除帖子
                    // Deletion first asks for confirmation; on a positive post id the presenter's
                    // publishPost is called, and on success a refreshPost event with code -1 is
                    // sent and this screen closes.
                    showDialog(getString(R.string.prompt),
                            getString(R.string.delete_confirmation),
                            object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    var postId = postData?.id ?: 0
                                    if (postId > 0) {
                                        mPresenter?.publishPost(postId, object : ResultCallback<PubPostBean> {
                                            override fun callBack(rCode: Int, info: PubPostBean?) {
                                                if (rCode == 1) {
                                                    EventBus.getDefault().post(EventRefresh(-1, "refreshPost", ""))
                                                    finish()
                                                }
                                            }
                                        })
                                    }
                                }
                            })
                }
            }
        }
    }

    /**
     * Opens a user or tag from the post description; user names go through
     * gotoUserDetailWithJwtVerify together with the post's ats list.
     */
    @Synchronized
    private fun toUserOrTagDetail(name:String,at:ArrayList<Ats>?){
        //跳转到个人和标签详情
        if (name.contains("@") && name.length > 1) {
            // name is expected as @x or #x: substring(1) drops the first character, so #travel
            // becomes travel, and the length check rejects a lone symbol.
            var userName = name.substring(1)
            swipe_target.gotoUserDetailWithJwtVerify(getContext0(), userName, at)
        } else if (name.contains("#") && name.length > 1) {
            var tagName = name.substring(1)
            mPresenter?.queryTags(arrayListOf(tagName), object : ResultCallback<List<Tags>> {
                override fun callBack(rCode: Int, mTags: List<Tags>?) {
                    if (mTags.isNullOrEmpty()) {
                        return
                    }
                    // Only the first matching tag is used, and only when its id is positive.
                    val tagId = mTags[0].id ?: 0
                    if (tagId > 0) {//跳到标签详情
                        var intent = Intent(getContext0(), TagDetailActivity::class.java)
                        intent.putExtra("tagId", tagId)
                        startActivity(intent)
                    }
                }
            })
        }
    }

    /**
     * Same dispatch for comment text, except that a user name is first resolved through
     * searchUsers and the first match's profile is opened.
     */
    @Synchronized
    private fun toUserOrTagDetail(name:String){
        //跳转到个人和标签详情
        if (name.contains("@") && name.length > 1) {
            var userName = name.substring(1)
            mPresenter?.searchUsers(arrayListOf(userName),object :ResultCallback<List<UserInfo>>{
                override fun callBack(rCode: Int, info: List<UserInfo>?) {
                    if(info.isNullOrEmpty()){
                        return
                    }
                    // Only the first returned user is used; a non-positive id opens nothing.
                    var accountId = info[0].id
                    if(accountId > 0){
                        mPresenter?.toUserDetail(accountId)
                    }
                }
            })
        } else if (name.contains("#") && name.length > 1) {
            var tagName = name.substring(1)
            mPresenter?.queryTags(arrayListOf(tagName), object : ResultCallback<List<Tags>> {
                override fun callBack(rCode: Int, mTags: List<Tags>?) {
                    if (mTags.isNullOrEmpty()) {
                        return
                    }
                    val tagId = mTags[0].id ?: 0
                    if (tagId > 0) {//跳到标签详情
                        var intent = Intent(getContext0(), TagDetailActivity::class.java)
                        intent.putExtra("tagId", tagId)
                        startActivity(intent)
                    }
                }
            })
        }
    }

    /**
     * Builds the header from postData: the description text is "name desc", followed by a new line
     * and "#tag " for each tag when there are tags.
     */
    private fun showGoods() {
        val data = postData
        val user = data?.user
        var name = user?.name ?: ""
        var desc = data?.desc ?: ""
        //构造一个StringBuilder
        val builder = StringBuilder()
        builder.append(name).append(" ")
        builder.append(desc)
        if (!tags.isNullOrEmpty()) {
            builder.append("\n")
            tags?.forEach {
                builder.append("#").append(it.name).append(" ")
            }
        }
        // The presenter formats the created and updated times and returns the text through
        // formatDuring.
        mPresenter?.showDuration(data?.created,data?.updated)
        tvDesc.setBackListener(object :KeyWordListener<String>{
            override fun accept(data: String) {
                toUserOrTagDetail(data,ats)
            }
        })
        // The collapsible description reads its saved expand state from key 0 so it keeps its
        // expanded or collapsed form after a reload.
        val state = mPositionsAndStates[0]
        tvDesc.userName = name
        // Position 0 is passed as the description's slot, matching the key read just above.
        tvDesc.updateForRecyclerView(builder,0,state)
        //加载用户头像
        GlideUtils.loadImageWithPlaceholder(getContext0(), user?.headPic, R.mipmap.icon_head_min, pivUser)
        tvUserName.text = name

        /*
         * 轮播图
         * */
        val headPictures = data?.headPictures
        // The carousel is only set up when the post has pictures; otherwise it keeps its previous
        // state.
        if (!headPictures.isNullOrEmpty()) {//加载轮播图
            val params = flParent.layoutParams

            // The container first takes the size of the first picture.
            resetSize(headPictures, 0, params)

            val viewPagerLen = headPictures.size

            var productLoopViewAdapter = ProductLoopViewAdapter(getContext0(), headPictures)
            viewPager.adapter = productLoopViewAdapter

            var list = headPictures
            viewPager.toPosition(object : KeyWordListener<Int> {
                override fun accept(data: Int) {
                    var index = (data as Number).toInt();
                    // The page index keeps growing, so it is reduced modulo the picture count:
                    // with 3 pictures index 7 gives 1 and shows "2", and a negative -1 gives -1
                    // and is raised to 2.
                    var realIndex = index % viewPagerLen

                    if (realIndex < 0) {
                        realIndex += viewPagerLen
                    }
                    tvCurNum.text = (realIndex + 1).toString()
                    // The container is resized on every page change to match the picture now
                    // shown.
                    resetSize(list, realIndex, params)
                }
            })
            if (viewPagerLen > 0) {
                tvCurNum.text = "1"
            }
            // The page indicator only appears when there is more than one picture.
            ll_container.visibility = if (viewPagerLen > 1) View.VISIBLE else View.GONE
            tvCount.text = viewPagerLen.toString()
        }
        // The post author id is stored last; the owner checks for the author avatar, edit and
        // delete menus read it.
        userId = data?.userId ?: 0
    }

    override fun onExpand(view: ExpandableTextView1) {
        val tag = view.tag

        // Only integer tags are recorded; views with other tags leave the map unchanged.
        if (null != tag && tag is Int) {
            mPositionsAndStates.put(tag, view.expandState)
        }
    }

    override fun onShrink(view: ExpandableTextView1) {
        val tag = view.tag

        if (null != tag && tag is Int) {
            mPositionsAndStates.put(tag + 1, view.expandState)
        }
    }

    /**
     * 根据viewPager根据背景大小设置高度宽度
     */
    private fun resetSize(list: List<HeadPicture>?, position: Int, params: ViewGroup.LayoutParams) {
        // Sizes the carousel container to full screen width, keeping the picture's aspect ratio: a
        // 1080 wide screen and an 800x600 picture give scale 0.75 and height 810.
        if (list.isNullOrEmpty()) {
            return
        }
        var screenWidth = ScreenUtils.getScreenWidth()
        try {
            var w = list?.get(position)?.width!!
            var h = list[position]?.height!!
            var bitmapScale = 1f
            // A zero or negative width keeps scale 1, so the container becomes square at screen
            // width.
            if (w > 0) {
                bitmapScale = h * 1f / w
            }
            w = screenWidth
            h = (w * bitmapScale).toInt()
            // A non-positive scale leaves the layout params unchanged; a null width or height
            // throws and is caught, which also leaves them unchanged.
            if (bitmapScale > 0) {
                params.width = screenWidth
                params.height = h
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()
        // Each pending refresh mark triggers one reload of page 1 when the screen returns to the
        // foreground.
        if (needToRefresh > 0) {
            needToRefresh--
            loadData(true,false)
        }
    }

    /***
     * eventbus 事件传入,
     *
     * 帖子或用户信息变化时标记需要刷新
     */
    @Subscribe
    fun eventRefresh(info: EventRefresh) {
        // Only post and user-info changes mark the screen; other event names are ignored.
        if (info.refresh == "refreshPost" || info.refresh == "refreshUserInfo") {
            Logger.debug("", info.refresh)
            needToRefresh = 1
        }
    }

    override fun registerEventBus(): Boolean {
        return true
    }

    /**
     * Layout whose view ids are used throughout through the synthetic view imports.
     */
    override fun layoutResID(): Int {
        return R.layout.activity_post_detail_new
    }
}
