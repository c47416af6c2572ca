/*
 * Shows one post in full and lets the user react to it, comment on it, and move on to related
 * posts. initData reads the post id, and loadData asks the presenter for the detail. The view
 * callbacks post(), similar(), recommend() and formatDuring() then fill the screen. post() stores
 * the mention, tag and count state that showGoods, the like-avatar row and the feedback dialog
 * read later, so it must run before any of them. Like, dislike, collect, comment and delete go
 * through presenter calls with a ResultCallback; their handlers update the checkboxes and post an
 * EventRefresh. Matching events set needToRefresh, and onResume uses it to reload once. The nested
 * FeedBackItemListener, DeleteClickListener and DeleteCallback pass the activity reference along a
 * chain so the delete flow can reach its private fields.
 */
package com.talletor.ipole.ui.post

import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.util.SparseIntArray
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView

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
import com.talletor.ipole.bean.PostDetailBean
import com.talletor.ipole.bean.PostReply
import com.talletor.ipole.bean.PubPostBean
import com.talletor.ipole.bean.RecommendPostBean
import com.talletor.ipole.bean.SimilarPostBean
import com.talletor.ipole.bean.Tags
import com.talletor.ipole.bean.UserInfo
import com.talletor.ipole.bean.Users
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.listener.ResultCallback
import com.talletor.ipole.presenter.PostPresenter3
import com.talletor.ipole.ui.post.view.PostDetailView
import com.talletor.ipole.ui.login.LoginFirstActivity
import com.talletor.ipole.ui.set.ReportBackActivity
import com.talletor.ipole.ui.tags.LabelActivity
import com.talletor.ipole.ui.tags.TagDetailActivity
import com.talletor.ipole.utils.GlideUtils
import com.talletor.ipole.utils.Logger
import com.talletor.ipole.utils.RecyHorDecoration
import com.talletor.ipole.utils.ScreenUtils
import com.talletor.ipole.utils.SelectDialog
import com.talletor.ipole.utils.TextHelper
import com.talletor.ipole.utils.UiUtils
import com.talletor.ipole.widget.MyEmojiAppEditText
import com.talletor.ipole.widget.expandtextview.ExpandableTextView1
import com.talletor.ipole.widget.ext.gotoUserDetailWithJwtVerify
import com.talletor.ipole.widget.mention.MentionInputListener
import com.talletor.ipole.widget.nineview.RatioImageView
import com.talletor.ipole.global.AppConfig

import kotlinx.android.synthetic.main.activity_post_detail.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * 帖子详情
 */
class PostDetailActivity : BaseActivity<PostDetailView, PostPresenter3>(), PostDetailView, ExpandableTextView1.OnExpandListener {

    override fun layoutResID(): Int {
        return R.layout.activity_post_detail
    }

    override fun registerEventBus(): Boolean {
        return true
    }

    /**
     * The right header button starts fully transparent and GONE, and the scroll listener fades it
     * in. Load-more is switched off here, although initListener still gives it a listener.
     */
    override fun initView() {
        tvBarTitle.setText(getString(R.string.post_num))
        tvRight.setAlpha(0f)
        tvRight.visibility = View.GONE
        refreshLayout.setLoadMoreEnabled(false)
        commentView.visibility = View.VISIBLE
        llSimilarPost.visibility = View.GONE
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
        tvCommentNum.setOnClickListener(this)
        tvPingLun.setOnClickListener(this)
        // Refresh and load-more both reload the whole detail with showPage false, so neither
        // replaces the page with a full loading state.
        refreshLayout.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh() {
                loadData(false)
            }
        })
        refreshLayout.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                loadData(false)
            }
        })
        // The scroll distance in pixels over which the right header button fades from transparent
        // to opaque.
        val TitleHeight = this.getDimen_(R.dimen.dp50)
        //用户滚动置顶等的一些操作
        swipe_target.scrollEvent(object : KeyWordListener<Int> {
            override fun accept(data: Int) {
                //滚动条滚动的高度
                val scrollY = data
                // Alpha rises linearly with scroll. With TitleHeight 150 and scrollY 75, alpha is
                // 0.5. At scrollY 0 the button is also set GONE so it cannot take taps, and past
                // TitleHeight it stays fully opaque.
                if (scrollY <= TitleHeight) {
                    val scale = scrollY * 1f / TitleHeight
                    val alpha = scale

                    tvRight.setAlpha(alpha)
                    if (alpha == 0f)
                        tvRight.visibility = View.GONE
                    else
                        tvRight.visibility = View.VISIBLE

                } else {
                    tvRight.setAlpha(1f)
                }
            }
        })
        //输入法完成键发送评论
        UiUtils.setOnDoneListener(etKeyWords1, object : KeyWordListener<EditText> {
            override fun accept(data: EditText) {
                hideSoftKeyboard()
                sendComment()
            }
        })
        etKeyWords1.setOnMentionInputListener(object : MentionInputListener {
            // Typing a lone "@" removes that character and opens LabelActivity with request code
            // 1. The users picked there come back through onActivityResult.
            override fun onMentionTrigger(text: String) {
                if (text == "@") {
                    etKeyWords1?.replaceText("")
                    val intent = Intent(getContext0(), LabelActivity::class.java)
                    startActivityForResult(intent, 1)
                }
            }
        })
        //输入框留言焦点监听
        etKeyWords1.setOnFocusChangeListener(object : View.OnFocusChangeListener {
            // The publish button and divider appear only while the input has focus. INVISIBLE
            // keeps their layout space, so the bar does not jump.
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    tvPublish.visibility = View.VISIBLE
                    vLine.visibility = View.VISIBLE
                } else {
                    tvPublish.visibility = View.INVISIBLE
                    vLine.visibility = View.INVISIBLE
                }
            }
        })
        etKeyWords1.initEditText()
        // 250 is the limit handed to addLimitAndFilter for the comment input.
        addLimitAndFilter(etKeyWords1, 250)
    }

    override fun initData() {
        // postId becomes 0 when the extra is missing. This is the only loadData call that passes
        // true.
        postId = intent.getIntExtra("postId", 0)
        loadData(true)
    }

    /**
     * Stops both the refresh and load-more indicators. The ?. calls do nothing if the synthetic
     * view is null.
     */
    override fun requestFinish() {
        refreshLayout?.setRefreshing(false)
        refreshLayout?.setLoadingMore(false)
    }

    override fun loadPresenter(): PostPresenter3 {
        return PostPresenter3()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvBack -> finish()
            R.id.tvRight, R.id.tvOperating -> feedBack()
            // A CompoundButton has already flipped its checked state when onClick runs, so
            // isChecked is the state the user asked for. On code 1 that state is kept, and
            // otherwise it is reverted. collectCount then moves by one in the direction of the
            // final state. Example: asking to add with a failing code unchecks the box and
            // subtracts one.
            R.id.cbCollect -> {
                //收藏
                val isAdded = cbCollect.isChecked
                mPresenter?.toggleLike(postId, isAdded, object : ResultCallback<Any?> {
                    override fun callBack(code: Int, data: Any?) {
                        val isChecked = if (code == 1) isAdded else !isAdded
                        cbCollect.isChecked = isChecked
                        collectCount = if (isChecked) (collectCount ?: 0) + 1 else (collectCount ?: 0) - 1
                        val info = EventRefresh(1, "refreshPost", "")
                        //发送列表需要刷新
                        EventBus.getDefault().post(info)
                    }
                })
            }
            // The like checkbox is sent through the presenter's toggleCollect, and onLikeResult
            // applies the answer.
            R.id.cbLike -> {
                //点赞
                val isAdded = cbLike.isChecked
                mPresenter?.toggleCollect(postId, isAdded, object : ResultCallback<LikeBean?> {
                    override fun callBack(code: Int, bean: LikeBean?) {
                        onLikeResult(code, bean, isAdded)
                    }
                })
            }
            R.id.cbDisLike -> {
                //不喜欢
                val isAdded = cbDisLike.isChecked
                mPresenter?.toggleFollow(postId, isAdded, object : ResultCallback<LikeBean?> {
                    override fun callBack(code: Int, bean: LikeBean?) {
                        onDislikeResult(code, bean, isAdded)
                    }
                })
            }
            R.id.tvPublish -> {
                sendComment()
            }
            R.id.tvCommentNum, R.id.tvPingLun -> {
                toCommentPage(0)
            }
            R.id.llUser -> {
                mPresenter?.toUserDetail(userId)
            }

        }
    }

    /**
     * Both counters are always rewritten from the returned bean, falling back to 0 when the bean
     * is null. On success the like box takes the requested state and dislike is cleared, because
     * the two are exclusive. On failure only the like box is reverted. The refresh event is posted
     * whatever the code.
     */
    private fun onLikeResult(code: Int, bean: LikeBean?, isAdded: Boolean) {
        val likeCount = bean?.likeCount ?: 0
        cbLike.text = likeCount.toString()
        cbDisLike.text = (bean?.unLikeCount ?: 0).toString()
        if (code == 1) {
            cbLike.isChecked = isAdded
            cbDisLike.isChecked = false
            //更新显示的头像用户
            this.showLikeUsers(likeCount)
        } else {
            cbLike.isChecked = !isAdded
        }

        val info = EventRefresh(1, "refreshPost", "")
        //发送列表需要刷新
        EventBus.getDefault().post(info)
    }

    /**
     * Mirrors onLikeResult for dislike. On success the like box is cleared and the avatar row is
     * redrawn from the returned like count, since a dislike can remove a like.
     */
    private fun onDislikeResult(code: Int, bean: LikeBean?, isAdded: Boolean) {
        val likeCount = bean?.likeCount ?: 0
        cbLike.text = (bean?.likeCount ?: 0).toString()
        cbDisLike.text = (bean?.unLikeCount ?: 0).toString()
        if (code == 1) {
            cbDisLike.isChecked = isAdded
            cbLike.isChecked = false
            //更新显示的头像用户
            this.showLikeUsers(likeCount)
        } else {
            cbDisLike.isChecked = !isAdded
        }

        val info = EventRefresh(1, "refreshPost", "")
        //发送列表需要刷新
        EventBus.getDefault().post(info)
    }


    /**
     * Only resultCode 2 is handled, and requestCode is not checked. Each non-empty userName from
     * the "atUser" list is written into the input through setText(name, "@"), one call per picked
     * user.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == 2) {
            val userDatas = data?.getParcelableArrayListExtra<AtUserBean>("atUser")
            if (userDatas?.isNotEmpty() == true) {
                etKeyWords1?.let {
                    for (atUserBean in userDatas) {
                        val userName = atUserBean?.userName ?: ""
                        if (userName.isNotEmpty()) {
                            etKeyWords1.setText(userName, "@")
                        }
                    }
                }
            }
        }
    }

    /**
     * 发送评论
     */
    private fun sendComment() {
        // Input that is empty or only whitespace is dropped. When the text holds no "@" mentions
        // the comment is sent with an empty id list. Otherwise the mentioned names are first
        // turned into user ids by fetchUserInfo.
        hideSoftKeyboard()
        val inputTxt = etKeyWords1.text.toString()
        if (inputTxt.trim().length == 0) {
            return
        }
        val isLogin = mPresenter?.isLogin(true) ?: false
        if (isLogin) {
            val array = etKeyWords1.getMentionList("@", true)
            val usernames = array
            if (usernames == null || usernames.isEmpty()) {
                //直接发送
                addReply(etKeyWords1, arrayListOf())
            } else {
                //先查找出好友资料
                mPresenter?.fetchUserInfo(usernames, object : ResultCallback<List<UserInfo>?> {
                    override fun callBack(code: Int, users: List<UserInfo>?) {
                        onUserInfoResult(code, users)
                    }
                })
            }
        }
    }

    /**
     * The result code is not read. A null or empty user list ends here, so no comment is sent.
     * Otherwise the id of each returned user is collected in list order and passed to addReply.
     */
    private fun onUserInfoResult(code: Int, users: List<UserInfo>?) {
        if (users == null || users.isEmpty()) {
            return
        }

        val ids = ArrayList<Int>()
        for (i in users.indices) {
            val atUserBean = users[i] as UserInfo
            ids.add(atUserBean.id)
        }
        addReply((etKeyWords1), ids)
    }

    /**
     * 评论
     *
     * @param atUsers
     */
    private fun addReply(etKeyWords1: MyEmojiAppEditText, atUsers: ArrayList<Int>) {

        // The live editableText of the input is passed, not a String copy, along with the fixed
        // arguments 0, false, 1 and 0. The same edit text goes to onCommentAdded so it can be
        // cleared.
        mPresenter?.addComment(postId, mPresenter?.userId, etKeyWords1.editableText, 0, false, 1, 0, atUsers, object : ResultCallback<PostAddComment?> {
            override fun callBack(code: Int, result: PostAddComment?) {
                onCommentAdded(code, result, etKeyWords1)
            }
        })

    }

    /**
     * On code 1 the detail is reloaded so the new comment and counts appear, and the input is
     * emptied. On any other code the typed text stays in place.
     */
    private fun onCommentAdded(code: Int, result: PostAddComment?, etKeyWords1: MyEmojiAppEditText) {
        if (code == 1) {
            //刷新页面
            loadData(false)
            //清空评论
            etKeyWords1.setText("")
            commentView.visibility = View.VISIBLE
        }
    }

    /**
     * openId is 0 when coming from the comment-count labels, and a positive reply id when a row in
     * the comment list is tapped.
     */
    private fun toCommentPage(openId: Int) {
        val intent1 = Intent(getActivity0(), CommentPostActivity::class.java)
        intent1.putExtra("commentCount", commentCount)
        intent1.putExtra("postId", postId)
        intent1.putExtra("openId", openId)
        startActivity(intent1)
    }

    /**
     * Set by each post() call. ats and tags are created once, then cleared and refilled in place.
     * Their contents always match the latest detail, because showGoods, the description click
     * handler and the edit intent read them.
     */
    private var postData: Post? = null
    private var ats: ArrayList<Ats>? = null
    private var tags: ArrayList<Tags>? = null

    /**
     * 刷新数据(用户头像部分)
     * 加载帖子详情
     */
    private fun loadData(showPage: Boolean) {
        // The current user's avatar in the comment bar is reloaded on every load, before the
        // detail request is made.
        GlideUtils.loadImageWithPlaceholder(getContext0(), mPresenter?.userIcon, R.mipmap.icon_head_min, imgHeadPicView)
        mPresenter?.loadPostDetail(postId, showPage)
    }

    /**
     * A null detail is ignored, so the screen keeps whatever it showed before. The ats and tags
     * lists and postData must be set before showGoods runs. The like-avatar row is drawn last,
     * from the stored likeCount.
     */
    override fun post(post: PostDetailBean?) {

        if (post == null) {
            return
        }
        //帖子内容相关的变量存储
        if (ats == null) {
            ats = arrayListOf()
        } else {
            ats?.clear()
        }
        if (post.ats?.isNotEmpty() == true) {
            ats?.addAll(post.ats!!)
        }
        if (tags == null) {
            tags = arrayListOf()
        } else {
            tags?.clear()
        }
        if (post.tags?.isNotEmpty() == true) {
            tags?.addAll(post.tags!!)
        }

        this.likeUsers = post.users
        val comments = post.postReplyList
        this.postData = post.post
        // Each nullable counter falls back to 0, so the labels below never show "null".
        this.commentCount = if (post.commentCount != null) post.commentCount else 0
        this.likeCount = if (post.likeCount != null) post.likeCount else 0
        this.unLikeCount = if (post.unLikeCount != null) post.unLikeCount else 0
        this.collectCount = if (post.collectCount != null) post.collectCount else 0
        val isCollected = post.isCollected
        tvCommentNum.setText(getString(R.string.total_comment, commentCount))
        // Example: with commentCount 0 the total-comment label is hidden, while tvPingLun in the
        // bottom bar still shows "0".
        tvCommentNum.visibility = if (commentCount != 0) View.VISIBLE else View.GONE
        tvPingLun.setText(commentCount.toString())
        cbLike.setText(likeCount.toString())
        cbDisLike.setText(unLikeCount.toString())
        // state 1 checks like, state 2 checks dislike, and null or any other value leaves both
        // unchecked.
        cbLike.isChecked = if (post.state != null) post.state == 1 else false
        cbDisLike.isChecked = if (post.state != null) post.state == 2 else false
        cbCollect.isChecked = isCollected == 1
        showGoods()
        /*评论*/
        comment(comments as List<PostReply>?)
        //更新显示的头像用户
        this.showLikeUsers(this.likeCount)
    }

    /**
     * Segments of the like sentence to highlight. showLikeUsers clears and rebuilds it on every
     * call.
     */
    private var keyWords: ArrayList<String> = arrayListOf()

    /**
     * 更新显示的头像用户
     */
    private fun showLikeUsers(totalLikesCount: Int?) {
        // Up to three avatars come from the first three entries of likeUsers. Only the first
        // user's name is written out, and the rest of totalLikesCount becomes an "and N others"
        // suffix. Example: total 5 with three users gives name, and, "4 others", liked. Total 1
        // gives just name plus liked. Total 0 with a non-empty list drops to -1, so no suffix is
        // added. An empty or null list hides the whole row.
        if (this.likeUsers == null || this.likeUsers!!.isEmpty()) {
            llLikeUsers.visibility = View.GONE
            return
        } else {
            keyWords.clear()
            llLikeUsers.visibility = View.VISIBLE
            val hintBuilder = StringBuilder()
            var likeUserNum = if (totalLikesCount != null) totalLikesCount else 0
            for (i in this.likeUsers!!.indices) {
                val userInfo: Users = this.likeUsers!!.get(i)
                when (i) {
                    0 -> {
                        GlideUtils.loadImageWithPlaceholder(getContext0(), userInfo.headPic, R.mipmap.icon_head_min, pivLikeUser1)
                        // The first entry hides avatars two and three, and later entries show them
                        // again. This way a shorter list than last time does not leave old avatars
                        // visible.
                        pivLikeUser2.visibility = View.GONE
                        pivLikeUser3.visibility = View.GONE
                        val userName = userInfo.name ?: ""
                        keyWords.add(userName)
                        hintBuilder.append(userName)
                        likeUserNum--
                    }
                    1 -> {
                        GlideUtils.loadImageWithPlaceholder(getContext0(), userInfo.headPic, R.mipmap.icon_head_min, pivLikeUser2)
                        pivLikeUser2.visibility = View.VISIBLE
                    }
                    2 -> {
                        GlideUtils.loadImageWithPlaceholder(getContext0(), userInfo.headPic, R.mipmap.icon_head_min, pivLikeUser3)
                        pivLikeUser3.visibility = View.VISIBLE
                    }
                    else -> {
                    }
                }
            }
            //处理点赞的人数(1个人以上)加上均为尾部添加
            if (likeUserNum > 0) {
                val posNumStr = likeUserNum.toString()
                hintBuilder.append(getString(R.string.and))
                val andOthend = getString(R.string.and_other, posNumStr)
                keyWords.add(andOthend)
                hintBuilder.append(andOthend)
            }
            hintBuilder.append(getString(R.string.liked))
            // The first user's name and the "others" segment are drawn in the highlight colour.
            // Taps on them are deliberately ignored.
            tvLikeUsers.text = TextHelper.highlightKeywords(getContext0(), hintBuilder.toString(), keyWords, R.color.c_333333, object : KeyWordListener<String> {
                override fun accept(v: String) {
                    //点击关键字不做处理
                }
            })

        }
    }

    /**
     * Counters stay nullable and are normalised in post(). userId holds the post author's id, set
     * in showGoods, and is used by the llUser click and the edit/report choice.
     */
    private var collectCount: Int? = 0
    private var commentCount: Int? = 0
    private var likeCount: Int? = 0
    private var unLikeCount: Int? = 0
    private var likeUsers: List<Users>? = emptyList()
    private var postId: Int = 0
    private var userId: Int = 0

    /**
     * The description text is desc, then a newline, then "#name " for each tag. Example: desc "Hi"
     * with tags a and b gives "Hi\n#a #b ". A tapped span goes to toUserOrTagDetail together with
     * the post's ats. The expand state is read from key 0 of mPositionsAndStates;
     * SparseIntArray.get returns 0 for a missing key.
     */
    private fun showGoods() {
        val userName = postData?.user?.name ?: ""
        val userIcon = postData?.user?.headPic
        val desc = postData?.desc ?: ""
        val tagstring = StringBuilder()
        tagstring.append(desc)
        if (tags != null && tags?.isNotEmpty() == true) {
            tagstring.append("\n")
            tags?.let {
                for (tag in it) {
                    tagstring.append("#").append(tag.name).append(" ")
                }
            }
        }
        //显示发布/更新时间
        mPresenter?.showDuration(postData?.created, postData?.updated)
        tvDesc.setBackListener(object : KeyWordListener<String> {
            override fun accept(text: String) {
                toUserOrTagDetail(text, ats)
            }
        })
        val expandState = mPositionsAndStates.get(0)
        tvDesc.updateForRecyclerView(tagstring, 0, expandState)
        GlideUtils.loadImageWithPlaceholder(getContext0(), userIcon, R.mipmap.icon_head_min, pivUser)
        tvUserName.setText(userName)

        // The container is first sized for image 0. Page positions are then reduced modulo the
        // image count, so any integer maps to a valid index. With 3 images, position 7 gives index
        // 1 and label "2". Position -1 gives -1 % 3 = -1, plus 3 makes 2, and the label reads "3".
        // The page counter is shown only when there is more than one image.
        val headPics = postData?.headPictures
        if (headPics != null && headPics.isNotEmpty()) {
            val params = flParent.layoutParams
            val windowNum = headPics.size

            resetSize(headPics, 0, params)
            viewPager.adapter = ProductLoopViewAdapter(getContext0(), headPics)
            val listener = object : KeyWordListener<Int> {
                override fun accept(position: Int) {
                    var pos = position % windowNum
                    if (pos < 0) {
                        pos += windowNum
                    }
                    tvCurNum.text = (pos + 1).toString()
                    resetSize(headPics, pos, params)
                }
            }
            viewPager.let {
                viewPager.toPosition(listener)
                if (windowNum > 0) {
                    tvCurNum.text = "1"
                }
                tvCount.text = windowNum.toString()
                ll_container.visibility = if (windowNum > 1) View.VISIBLE else View.GONE
            }
        }

        // userId becomes 0 when there is no post. The similar and recommend requests are made only
        // when postData is present.
        userId = postData?.userId ?: 0
        if (this.postData == null) {
            return
        }
        mPresenter?.loadSimilar(postId)
        mPresenter?.loadRecommend(userId, postId)
    }

    private var postDatas: ArrayList<SimilarPostBean>? = null
    private var recommendData: ArrayList<RecommendPostBean>? = null
    private var recyAdapter: BaseRecyAdapter<SimilarPostBean>? = null

    /**
     * A null or empty result hides the similar section. Otherwise postDatas is refilled in place
     * and setOrUpdateAdapter either builds the adapter or notifies it.
     */
    override fun similar(data: ArrayList<SimilarPostBean>?) {
        if (data == null || data.isEmpty()) {
            llSimilarPost.visibility = View.GONE
        } else {
            llSimilarPost.visibility = View.VISIBLE
            resetPostDatas()
            postDatas?.addAll(data)
            setOrUpdateAdapter()
        }
    }

    private var imgPaths: ArrayList<String>? = null

    /**
     * A null result leaves the previous recommendations. recommendData and imgPaths are refilled
     * in the same order, so index i of the picture grid maps to recommendData[i]. A headPics value
     * for which toSafeText gives null is stored as "".
     */
    override fun recommend(datas: ArrayList<RecommendPostBean>?) {
        if (datas == null) {
            return
        }
        if (this.recommendData == null) {
            this.recommendData = arrayListOf()
        } else {
            this.recommendData?.clear()
        }
        this.recommendData?.addAll(datas)
        resetDatas()
        for (i in datas.indices) {
            val data = datas.get(i)
            imgPaths?.add(AppConfig.toSafeText(data.headPics) ?: "")
        }
        recommendLike()
    }

    //用于图片轮询
    fun postOneLoop(loop: Long?) {
        // Moves the image pager forward one page with animation on each call; the loop argument is
        // not read.
        val currentIndex = viewPager.currentItem
        viewPager.setCurrentItem(currentIndex + 1, true)
    }

    override fun formatDuring(format: String?) {
        // Writes the formatted publish or update time into tvTime, showing nothing when it is
        // null.
        tvTime.text = format ?: ""
    }

    //评论回复显示
    private fun comment(comments: List<PostReply>?) {
        // A null list leaves the comment view as it was. The row callback passes the tapped index
        // as type, and only a positive reply id opens the comment page.
        if (comments == null) {
            return
        }
        commentView.setData(comments as ArrayList<PostReply?>, object : ResultCallback<View> {
            override fun callBack(type: Int, data: View?) {
                val openId = comments.get(type).id
                if ((openId ?: 0) > 0) {
                    //评论回复页面
                    this@PostDetailActivity.toCommentPage(openId ?: 0)
                }
            }
        })
        commentView.setBackListener(object : ResultCallback<String> {
            override fun callBack(type: Int, v: String?) {
                // "CommentBy" marks a tap on the commenter's name. An Ats entry for that commenter
                // is added to the comment's own mentions so the "@name" lookup can resolve it. Any
                // other tapped text, prefixed with "@" or "#", goes through with only the
                // comment's mentions.
                if (v == "CommentBy") {
                    val comment = comments.get(type)
                    val userId = comment.userId
                    val userName = comment.userName ?: ""
                    val user = Ats().apply {
                        this.userId = userId
                        this.userName = userName
                    }
                    val ats1 = arrayListOf<Ats>()
                    if (comments.get(type).ats?.isNotEmpty() == true) {
                        ats1.addAll(comments.get(type).ats!!)
                    }
                    ats1.add(user)

                    toUserOrTagDetail("@" + userName, ats1)
                } else {
                    toUserOrTagDetail(v!!, comments.get(type).ats as ArrayList<Ats>?)
                }
            }
        })
    }

    /**
     * 举报与删除
     */
    private fun feedBack() {
        // The post owner, whose id equals the presenter's userId, gets edit and delete. Everyone
        // else gets only report. So position 0 means edit or report, and position 1 exists only
        // for the owner.
        val arrays = java.util.ArrayList<String>()
        if (postData?.userId == mPresenter?.userId) {
            arrays.add(getString(R.string.edit_post))
            arrays.add(getString(R.string.delete_post))
        } else {
            arrays.add(getString(R.string.report_me))
        }
        showDialog(FeedBackItemListener(this@PostDetailActivity), arrays)
    }

    /**
     * A nested class with no implicit outer reference, so the activity is passed in and read
     * through nullable calls.
     */
    class FeedBackItemListener(activity: PostDetailActivity) : SelectDialog.ItemSelectListener {

        var activity: PostDetailActivity? = null

        init {
            this.activity = activity
        }

        override fun onItemPicked(parent: AdapterView<*>, view: View, position: Int, id: Long) {
            when (position) {
                // Ownership is checked again against activity.userId, the author id set in
                // showGoods. Edit opens PubPostActivity with upDateFlag 1, the post and its tags.
                // Report opens ReportBackActivity with target type "POST" and the post id.
                0 -> {
                    //编辑or举报举报
                    val userId = activity?.userId
                    if (userId == activity?.mPresenter?.userId) {
                        val intent = Intent(activity?.getContext0(), PubPostActivity::class.java)
                        intent.apply {
                            putExtra("upDateFlag", 1)
                            putExtra("postInfo", activity?.postData)
                            putExtra("tags", activity?.tags)
                        }
                        activity?.startActivity(intent)
                    } else {
                        val intent = Intent(activity?.getContext0(), ReportBackActivity::class.java)
                        intent.putExtra("targetType", "POST")
                        intent.putExtra("targetId", activity?.postId ?: 0)
                        activity?.startActivity(intent)
                    }
                }
                1 -> {
                    //删除
                    val title = activity?.getString(R.string.prompt)
                    val content = activity?.getString(R.string.delete_confirmation)
                    // The !! assertions throw if the listener no longer holds an activity when
                    // delete is picked.
                    activity?.showDialog(title!!, content!!, DeleteClickListener(this))
                }
            }
        }
    }

    /**
     * On confirmation it follows the chain back to the activity for the post's id. A missing or
     * non-positive id sends nothing. Otherwise publishPost is called with a DeleteCallback.
     */
    class DeleteClickListener(listener: FeedBackItemListener) : View.OnClickListener {

        var feedBackListener: FeedBackItemListener? = null
        init {
            this.feedBackListener = listener
        }

        override fun onClick(v: View?) {
            val postId = feedBackListener?.activity?.postData?.id ?: 0
            if (postId > 0) {
                feedBackListener?.activity?.mPresenter?.publishPost(postId, DeleteCallback(this))
            }
        }
    }

    /**
     * Only code 1 acts. It posts an EventRefresh with -1 and "refreshPost" so lists can update,
     * then finishes the detail screen through the listener chain.
     */
    class DeleteCallback(listener: DeleteClickListener) : ResultCallback<PubPostBean?> {

        var clickListener: DeleteClickListener? = null
        init {
            this.clickListener = listener
        }

        override fun callBack(code: Int, data: PubPostBean?) {
            if (code != 1) return
            val info = EventRefresh(-1, "refreshPost", "")
            //发送列表需要刷新
            EventBus.getDefault().post(info)
            //删除成功之后关闭页面
            clickListener?.feedBackListener?.activity?.finish()
        }
    }

    @Synchronized
    private fun toUserOrTagDetail(text: String, otherAts: ArrayList<Ats>?) {
        val isAtUser = text.contains("@")
        val isTag = text.contains("#")
        if (isAtUser && text.length > 1) {
            //用户
            swipe_target.gotoUserDetailWithJwtVerify(getContext0(), text.substring(1), otherAts)
        } else if (isTag && text.length > 1) {
            //标签
            val tagName: String = text.substring(1)
            val keywords = ArrayList<String>()
            keywords.add(tagName)
            mPresenter?.fetchTags(keywords, object : ResultCallback<List<Tags>?> {
                override fun callBack(code: Int, tags: List<Tags>?) {
                    onTagResult(code, tags)
                }

                private fun onTagResult(code: Int, tags: List<Tags>?) {
                    if (tags == null || tags.isEmpty()) {
                        return
                    }
                    val id = tags.get(0).id ?: 0
                    if (id <= 0) {
                        return
                    }
                    val intent = Intent(getContext0(), TagDetailActivity::class.java)
                    intent.putExtra("tagId", id)
                    this@PostDetailActivity.startActivity(intent)
                }
            })
        }
    }

    /**
     * Maps a text view's Int tag to its expand state. showGoods reads key 0 and passes position 0.
     */
    private val mPositionsAndStates: SparseIntArray = SparseIntArray()

    override fun onExpand(view: ExpandableTextView1) {
        val tag = view.tag
        if (tag != null && tag is Int) {
            mPositionsAndStates.put(tag, view.expandState)
        }
    }

    override fun onShrink(view: ExpandableTextView1) {
        val tag = view.tag
        if (tag != null && tag is Int) {
            // A shrink is stored under tag + 1, while an expand is stored under the tag itself.
            mPositionsAndStates.put(tag + 1, view.expandState)
        }
    }

    //按屏幕宽度和图片宽高比重设容器尺寸
    private fun resetSize(image: List<HeadPicture>?, pos: Int, params: ViewGroup.LayoutParams) {
        // The container takes the full screen width, and its height follows the picture's
        // height-to-width ratio. Example: screen 1080 with an 800×600 picture gives scale 0.75 and
        // height 810. A width of 0 keeps scale 1, which makes a square. A null width or height
        // makes !! throw; the exception is caught and printed, and params stay unchanged. params
        // is the container's own LayoutParams object, changed in place.
        if (image == null || image.isEmpty()) {
            return
        }
        val screenWidth = ScreenUtils.getScreenWidth()
        try {
            val posWidth = image.get(pos).width!!
            val posHeight = image.get(pos).height!!
            var scale = 1.0f
            if (posWidth > 0) {
                scale = posHeight.toFloat() / posWidth
            }
            if (scale > 0) {
                val itemWidth = (screenWidth)
                val itemHeight = (itemWidth * scale).toInt()
                params.width = itemWidth
                params.height = itemHeight
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads at most once per pending flag. Events that this screen posts itself also match
        // the filter in eventRefresh, so a like or comment leads to a reload on the next resume.
        if (needToRefresh > 0) {
            needToRefresh--
            loadData(false)
        }
    }

    @Subscribe
    fun eventRefresh(info: EventRefresh) {
        if (info.refresh == "refreshPost" || info.refresh == "refreshUserInfo") {
            Logger.debug("", info.refresh)
            needToRefresh = 1
        }
    }

    private fun setOrUpdateAdapter() {
        // The adapter is built only on the first non-empty data and wraps the postDatas list
        // itself. Later similar() calls refill that same list, so notifyDataSetChanged is enough.
        // The list scrolls horizontally with 12dp spacing and is made non-focusable so it does not
        // take focus.
        if (recyAdapter == null) {
            if (postDatas != null && postDatas?.isNotEmpty() == true) {
                recyAdapter = object : BaseRecyAdapter<SimilarPostBean>(getContext0(), postDatas) {

                    override fun getLayoutViewId(itemId: Int): Int {
                        return R.layout.item_post_image
                    }

                    override fun convert(holder: BaseViewHolder, entity: SimilarPostBean, position: Int) {
                        val imageView = holder.getView(R.id.imageView) as RatioImageView
                        imageView.setClickEffect(true)
                        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                        holder.setImage(context, AppConfig.toSafeText(entity.headPics), R.mipmap.prod_pic, R.id.imageView)
                    }
                }

                recyAdapter?.setOnRecyclerViewItemClickListener(object : BaseRecyAdapter.OnItemClickListener {
                    override fun onItemClick(view: View, position: Int) {
                        // Guests are sent to LoginFirstActivity with closeDirectly set. Tapping
                        // the post already on screen shows a toast instead of opening it a second
                        // time.
                        val isLogin = mPresenter?.isLogin()
                        if (isLogin == null || isLogin == false) {
                            val intent = Intent(getActivity0(), LoginFirstActivity::class.java)
                            intent.putExtra("closeDirectly", true)
                            startActivity(intent)
                            return
                        }
                        val postId = postDatas?.get(position)?.postId
                        //不重复打开自己
                        if (this@PostDetailActivity.postId == postId) {
                            showToast(getString(R.string.repeatedly_open))
                            return
                        }

                        if (postId != null) {
                            val intent = Intent(getActivity0(), PostDetailActivity::class.java)
                            intent.putExtra("postId", postId)
                            startActivity(intent)
                        }
                    }

                })

                val layoutManager = LinearLayoutManager(getContext0())
                layoutManager.orientation = LinearLayoutManager.HORIZONTAL
                recyclerSimilarPostView.layoutManager = layoutManager
                recyclerSimilarPostView.addItemDecoration(RecyHorDecoration(this.getDimen_(R.dimen.dp12).toInt()))
                recyclerSimilarPostView.setHasFixedSize(true)
                recyclerSimilarPostView.isFocusable = false
                recyclerSimilarPostView.isFocusableInTouchMode = false
                recyclerSimilarPostView.adapter = recyAdapter
            }
        } else {
            recyAdapter?.notifyDataSetChanged()
        }
    }

    private fun resetPostDatas() {
        // Creates postDatas on first use and otherwise empties it in place, keeping the same list
        // the adapter holds.
        if (postDatas == null) {
            postDatas = arrayListOf()
        } else {
            postDatas?.clear()
        }
    }

    private fun recommendLike() {
        // The grid shows imgPaths, and a tapped position is used as an index into recommendData to
        // open that post's detail.
        myNinePic.setUrlList(imgPaths)
        myNinePic.setOnClickListener(object : KeyWordListener<Int> {
            override fun accept(position: Int) {
                val index = position
                val postId = recommendData?.get(index)?.postId
                if (postId != null) {
                    val intent = Intent(getActivity0(), PostDetailActivity::class.java)
                    intent.putExtra("postId", postId)
                    startActivity(intent)
                }
            }
        })
    }

    private fun resetDatas() {
        // Creates imgPaths on first use and otherwise empties it, so recommend() always adds to an
        // existing list.
        if (imgPaths == null) {
            imgPaths = arrayListOf()
        } else {
            imgPaths?.clear()
        }
    }
}
