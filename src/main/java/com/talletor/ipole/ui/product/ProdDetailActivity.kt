/*
 * Shows one product's detail page. The goods id comes from the launching intent, and loadData asks
 * the presenter to load the goods. The presenter then calls back view methods such as goods,
 * similar, recommend, showPrice, formatDuring and postOneLoop to fill the page. goods hands off to
 * showGoods, which starts the price, countdown, carousel polling and the similar and recommend
 * loads, and to comment, which binds the comment list. Collect, like, dislike and follow toggles
 * send the checkbox's new state to the presenter and revert the box when the result code is not 1.
 * Comments are typed in a popup that is built once and are posted by sendComment after any @
 * mentions are resolved.
 */
package com.talletor.ipole.ui.product

import android.content.Intent
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView

import com.aspsine.swipetoloadlayout.OnLoadMoreListener
import com.aspsine.swipetoloadlayout.OnRefreshListener
import com.talletor.ipole.R
import com.talletor.ipole.adapter.ProductLoopViewAdapter
import com.talletor.ipole.presenter.ProductPresenter2
import com.talletor.ipole.base.BaseActivity
import com.talletor.ipole.base.BaseRecyAdapter
import com.talletor.ipole.base.BaseViewHolder
import com.talletor.ipole.bean.AddCommentBean
import com.talletor.ipole.bean.Author
import com.talletor.ipole.bean.CollectBean
import com.talletor.ipole.bean.EventRefresh
import com.talletor.ipole.bean.Goods
import com.talletor.ipole.bean.GoodsComment
import com.talletor.ipole.bean.HeadPicture
import com.talletor.ipole.bean.LikeBean
import com.talletor.ipole.bean.ProdDetailBean
import com.talletor.ipole.bean.RecommendBean
import com.talletor.ipole.bean.SimilarBean
import com.talletor.ipole.bean.UserInfo
import com.talletor.ipole.global.AppConfig
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.listener.ResultCallback
import com.talletor.ipole.utils.GlideUtils
import com.talletor.ipole.utils.Logger
import com.talletor.ipole.utils.PopupBuilder
import com.talletor.ipole.utils.RecyHorDecoration
import com.talletor.ipole.utils.ScreenUtils
import com.talletor.ipole.utils.UiUtils
import com.talletor.ipole.widget.MyEmojiAppEditText
import com.talletor.ipole.widget.PrettyImageView
import com.talletor.ipole.widget.nineview.RatioImageView

import kotlinx.android.synthetic.main.activity_prod_detail.*

import org.greenrobot.eventbus.Subscribe

/**
 * 商品详情
 */
class ProdDetailActivity : BaseActivity<ProductDetailView, ProductPresenter2>(),
    ProductDetailView {

    /**
     * Avatar view inside the comment popup; it is assigned only when discussDialog first builds
     * the popup.
     */
    private var headPicView: PrettyImageView? = null
    /**
     * Text box inside the comment popup; null until discussDialog first runs, and sendComment
     * returns early while it is null.
     */
    private var etKeyWords: MyEmojiAppEditText? = null
    /**
     * Comment popup, built on the first discussDialog call and reused afterwards, so unsent text
     * stays in it between openings.
     */
    private var popupWindowUtil: PopupBuilder? = null
    /**
     * Product id from the intent extra "goodsId", or 0 when the extra is absent; every presenter
     * request on this page is keyed by it.
     */
    private var goodsId: Int = 0
    /**
     * 0 shows the comment list, 1 shows the product detail pictures; commentAndDetail applies it.
     */
    private var showPos: Int = 0
    /**
     * Counts taken from the last goods response; commentCount is also passed on to
     * CommentActivity.
     */
    private var likeCount: Int? = 0
    private var unLikeCount: Int? = 0
    private var commentCount: Int? = 0
    /**
     * Id of the comment being replied to, 0 for a top-level comment. A comment's reply button sets
     * it, and imgDiscuss and a successful post reset it.
     */
    private var parentId: Int = 0
    /**
     * Backing list of recyAdapter; it is cleared and refilled in place so the adapter keeps
     * pointing at the same instance.
     */
    private var postDatas: ArrayList<SimilarBean>? = null
    private var recyAdapter: BaseRecyAdapter<SimilarBean>? = null
    /**
     * Nine-grid image URLs, filled in the same order as recommendData, so a grid click position
     * also indexes recommendData.
     */
    private var imgPaths: ArrayList<String>? = null
    /**
     * Author of the current goods, set in showGoods; the follow request and the similar and
     * recommend loads use it, and it stays 0 until goods arrive.
     */
    private var authorId: Int = 0
    private var recommendData: ArrayList<RecommendBean>? = null

    override fun loadPresenter(): ProductPresenter2 {
        return ProductPresenter2()
    }

    override fun initView() {
        tvPageTitle.text = getString(R.string.ipole)

        // At the top of the page only tvBack and tvRight show. The second button set, the title
        // and the divider start invisible, and onScroll swaps them in.
        tvBack1.alpha = 0f
        tvRight1.alpha = 0f

        tvPageTitle.alpha = 0f
        vLine.alpha = 0f

        // Load more is disabled, so the load-more listener below is inert unless this is turned
        // back on.
        refreshLayout.isLoadMoreEnabled = false

        // The page starts on the comment tab.
        showPos = 0
        commentAndDetail()
    }

    override fun initData() {
        // The intent is treated as nullable, and a missing intent or extra falls back to id 0.
        goodsId = intent?.getIntExtra("goodsId", 0) ?: 0
        loadData()
    }

    override fun initListener() {
        tvBack.setOnClickListener(this)
        tvRight.setOnClickListener(this)
        tvAll.setOnClickListener(this)
        cbCollect.setOnClickListener(this)
        cbLike.setOnClickListener(this)
        cbDisLike.setOnClickListener(this)
        cbFollow.setOnClickListener(this)
        tvBuy.setOnClickListener(this)

        imgDiscuss.setOnClickListener(this)

        refreshLayout.setOnRefreshListener(object : OnRefreshListener {
            /**
             * 刷新
             */
            override fun onRefresh() {
                // loadData is asynchronous. The spinner is cleared after a fixed 800 ms whether or
                // not the response has arrived.
                loadData()
                refreshLayout.postDelayed(object : Runnable {
                    override fun run() {
                        // Guards the delayed run in case the view is gone by the time it fires.
                        refreshLayout?.let {
                            refreshLayout.isRefreshing = false
                        }
                    }
                }, 800)
            }
        })

        refreshLayout.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                loadData()
                refreshLayout.postDelayed(object : Runnable {
                    override fun run() {
                        refreshLayout?.let {
                            refreshLayout.isLoadingMore = false
                        }
                    }
                }, 800)
            }
        })

        // Each tab id maps to a showPos value. An unknown id leaves showPos unchanged, but the
        // current visibility is still reapplied.
        rgBtn.setOnCheckedChangeListener { group, checkedId ->
            when (checkedId) {
                R.id.imgDetail1 -> showPos = 0
                R.id.imgDetail2 -> showPos = 1
            }

            commentAndDetail()
        }

        // Fade distance is one fifth of the screen height. For example, on a 1920 px screen it is
        // 384; a scroll of 192 gives Y = 0.5, so both button sets and the white toolbar background
        // are at half opacity.
        val height = ScreenUtils.getScreenHeight() / 5
        // The toolbar starts as fully transparent white, matching scroll position 0.
        toolbar1.setBackgroundColor(changeAlpha(ContextCompat.getColor(getContext0(), R.color.c_white), 0f))
        swipe_target.scrollEvent(object : KeyWordListener<Int> {
            override fun accept(data: Int) {
                onScroll(data)
            }

            private fun onScroll(distance: Int) {
                // Within the fade distance the alphas follow the scroll linearly. Beyond it
                // everything is pinned to the end state, so a fast fling past the threshold still
                // completes the fade.
                if (distance <= height) {
                    val Y = distance * 1.0f / height
                    val N = 1 - Y

                    tvBack.alpha = N
                    tvRight.alpha = N

                    tvBack1.alpha = Y
                    tvRight1.alpha = Y

                    tvPageTitle.alpha = Y
                    vLine.alpha = Y

                    toolbar1.setBackgroundColor(
                        changeAlpha(
                            ContextCompat.getColor(
                                getContext0(),
                                R.color.c_white
                            ), Y
                        )
                    )
                } else {
                    tvBack.alpha = 0f
                    tvRight.alpha = 0f

                    tvBack1.alpha = 1f
                    tvRight1.alpha = 1f

                    tvPageTitle.alpha = 1f
                    vLine.alpha = 1f

                    toolbar1.setBackgroundColor(
                        changeAlpha(
                            ContextCompat.getColor(
                                getContext0(),
                                R.color.c_white
                            ), 1f
                        )
                    )
                }
            }
        })
    }

    /**
     * The comment title row is shown and hidden together with the comment list, and the detail
     * pictures take the opposite state.
     */
    private fun commentAndDetail() {
        if (showPos == 0) {
            commentView.visibility = View.VISIBLE
            llCommentTitle.visibility = View.VISIBLE
            prodDetailView.visibility = View.GONE
        } else {
            commentView.visibility = View.GONE
            llCommentTitle.visibility = View.GONE
            prodDetailView.visibility = View.VISIBLE
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvBack -> this.finish()

            R.id.cbCollect -> {
                // 收藏
                val b = cbCollect?.isChecked ?: false
                mPresenter?.toggleCollect(goodsId, b, object : ResultCallback<CollectBean> {
                    override fun callBack(code: Int, o: CollectBean?) {
                        handleCollect(code, o)
                    }

                    private fun handleCollect(integer: Int, t: CollectBean?) {
                        // On code 1 the requested state is kept; on any other code the box is set
                        // to the opposite of b, which undoes the click.
                        cbCollect?.isChecked = if (integer == 1) b else if (b) false else true
                    }
                })
            }

            R.id.cbLike -> {
                // 喜欢
                val b = cbLike?.isChecked ?: false
                // Checking or unchecking like clears the dislike box locally before the request,
                // so the two boxes are never both checked.
                cbDisLike.isChecked = false
                mPresenter?.like(goodsId, b, object : ResultCallback<LikeBean> {
                    override fun callBack(code: Int, o: LikeBean?) {
                        handleLike(code, o)
                    }

                    private fun handleLike(integer: Int, t: LikeBean?) {
                        cbLike?.isChecked = if (integer == 1) b else if (b) false else true
                    }
                })
            }

            R.id.cbDisLike -> {
                // 不喜欢
                val b = cbDisLike?.isChecked ?: false
                // Mirror of the like case: the like box is cleared locally first.
                cbLike.isChecked = false
                mPresenter?.unlike(goodsId, b, object : ResultCallback<LikeBean> {
                    override fun callBack(code: Int, o: LikeBean?) {
                        handleDisLike(code, o)
                    }

                    private fun handleDisLike(integer: Int, t: LikeBean?) {
                        cbDisLike?.isChecked = if (integer == 1) b else if (b) false else true
                    }
                })
            }

            R.id.cbFollow -> {
                // 关注
                val b = cbFollow?.isChecked ?: false
                // The follow target is the goods author, sent with type "user"; authorId is 0 if
                // goods have not loaded yet.
                mPresenter?.requestByType(authorId, "user", b, object : ResultCallback<String?> {
                    override fun callBack(code: Int, o: String?) {
                        handleFollow(code, o)
                    }

                    private fun handleFollow(integer: Int, t: String?) {
                        cbFollow?.isChecked = if (integer == 1) b else if (b) false else true
                    }
                })
            }

            R.id.imgDiscuss -> {
                //发表评论
                parentId = 0
                discussDialog()
            }

            R.id.tvRight -> {
            }

            R.id.tvAll -> {
                // 查看所有评论
                toCommentPage(0)
            }
        }
    }

    private fun discussDialog() {
        // The popup content is inflated and wired only once; later calls reuse it and only refresh
        // the avatar and show it again.
        if (popupWindowUtil == null) {
            val content = LayoutInflater.from(getContext0())
                .inflate(
                    R.layout.layout_discuss_dialog, relParent, false
                )

            headPicView = content.findViewById(R.id.imgHead)
            etKeyWords = content.findViewById(R.id.etKeyWords)

            // The keyboard Done action dismisses the popup and hides the keyboard before sending.
            // The tvSend button sends but leaves the popup open.
            UiUtils.setOnDoneListener(etKeyWords, object : KeyWordListener<EditText> {
                override fun accept(v: EditText) {
                    popupWindowUtil?.dismiss()
                    hideSoftKeyboard()
                    sendComment(etKeyWords)
                }
            })

            popupWindowUtil = PopupBuilder(getContext0())
                .setSize(0, 0)
                .setContentView(content)
                .setButtonClickListeners(View.OnClickListener { v: View? ->
                    val i = v?.id
                    if (i != null) {
                        if (i == R.id.tvSend) {
                            //发送文字消息
                            sendComment(etKeyWords)
                        }
                    }
                }, R.id.tvSend)
                .setAnimationStyle(R.style.main_menu_animstyle)
                .setOutsideTouchable(true)
        }

        // The avatar is reloaded from the presenter's current userIcon on every opening, so it
        // follows login changes.
        headPicView?.let {
            GlideUtils.loadImageWithPlaceholder(
                getContext0(),
                mPresenter?.userIcon,
                R.mipmap.header,
                it
            )
        }

        // 弹出键盘
        showSoftKeyboardAndFocus(etKeyWords, true)

        // Keyboard focus is requested before the popup is shown, anchored on the activity's root
        // layout.
        popupWindowUtil?.showAtLocation(relParent)
    }

    /**
     * 发送评论
     */
    private fun sendComment(etKeyWords: MyEmojiAppEditText?) {
        if (null == etKeyWords) {
            return
        }

        // isLogin(true) gating: when it reports false or the presenter is null, nothing is sent.
        val b = mPresenter?.isLogin(true) ?: false
        if (!b) {
            return
        }

        // When the text has "@" mentions, the comment is only posted after at least one of them
        // resolves to a user. Text without mentions is posted directly.
        val mentionList = etKeyWords.getMentionList("@", true)

        // Both paths end in this callback. The no-mention path calls it directly with code 1 and a
        // null list, while the mention path gets it back from loadUserInfo.
        val mentionCallback = object : ResultCallback<List<UserInfo>> {
            override fun callBack(code: Int, t: List<UserInfo>?) {
                handleMentionUsers(code, t)
            }

            private fun handleMentionUsers(code: Int, users: List<UserInfo>?) {
                // Nothing is posted when mentions are present but none of them resolve to a user.
                if (!mentionList.isNullOrEmpty() && (users == null || users.isEmpty())) {
                    return
                }

                val ids = ArrayList<Int>()
                for (u in users.orEmpty()) {
                    ids.add(u.id)
                }

                // parentId and the editable text are read when this runs, not when send was
                // pressed, so the latest reply target and text are used.
                mPresenter?.addComment(
                    goodsId,
                    mPresenter?.userId,
                    etKeyWords.editableText, parentId, false, 1, 0,
                    object : ResultCallback<AddCommentBean?> {
                        override fun callBack(code: Int, t: AddCommentBean?) {
                            handleCommentResult(code, t)
                        }

                        private fun handleCommentResult(code: Int, t: AddCommentBean?) {
                            // Only a successful post reloads the page, clears the box, drops the
                            // reply target and switches to the comment tab, so the new comment is
                            // visible. On failure the text stays in the box.
                            if (code == 1) {
                                loadData()
                                etKeyWords.setText("")
                                parentId = 0
                                showPos = 0
                                commentAndDetail()
                            }
                        }
                    })
            }
        }

        // For example, "nice @bob" has a mention list and goes through loadUserInfo, while "nice"
        // posts straight away.
        if (mentionList.isNullOrEmpty()) {
            mentionCallback.callBack(1, null)
        } else {
            mPresenter?.loadUserInfo(mentionList, mentionCallback)
        }
    }

    private fun toCommentPage(openId: Int) {
        val intent = Intent(getActivity0(), CommentActivity::class.java)
        // commentCount is nullable here, so the extra is a boxed Integer.
        intent.putExtra("commentCount", commentCount)
        intent.putExtra("goodsId", goodsId)
        intent.putExtra("openId", openId)
        startActivity(intent)
    }

    private fun loadData() {
        // Single reload entry used by init, pull-to-refresh, successful posts and the refresh
        // event; results return through goods().
        mPresenter?.loadGoods(goodsId)
    }

    override fun goods(data: ProdDetailBean?) {
        // A null response leaves the page as it was.
        if (null == data) {
            return
        }

        val goodsComment = data.goodsCommentList
        commentCount = data.commentCount
        likeCount = data.likeCount
        unLikeCount = data.unLikeCount
        val collectState = data.isCollected
        val shareCount = data.shareCount
        val followState = data.isFollowed

        tvCommentNum.text = (commentCount ?: 0).toString()
        cbLike.text = (likeCount ?: 0).toString()
        cbDisLike.text = (unLikeCount ?: 0).toString()

        // state 1 means liked, 2 disliked, anything else neither; setting both boxes from one
        // value keeps them exclusive.
        cbLike.isChecked = data.state == 1
        cbDisLike.isChecked = data.state == 2

        tvShare.text = (shareCount ?: 0).toString()
        // Collect and follow flags count as on only when equal to 1.
        cbCollect.isChecked = collectState == 1
        cbFollow.isChecked = followState == 1

        // 商品
        showGoods(data.goods)

        // 评论
        comment(goodsComment)
    }

    override fun similar(list: ArrayList<SimilarBean>?) {
        if (null == list) {
            return
        }

        // Same list instance is cleared and refilled, so an adapter built on an earlier call sees
        // the new items after notify.
        resetPostDatas()
        postDatas?.addAll(list)
        setOrUpdateAdapter()
    }

    override fun recommend(list: ArrayList<RecommendBean>?) {
        if (null == list) {
            return
        }

        // recommendData is replaced in place, and imgPaths is rebuilt from the same list in the
        // same order.
        if (recommendData == null) {
            recommendData = arrayListOf()
        } else {
            recommendData?.clear()
        }
        recommendData?.addAll(list)

        resetDatas()
        for (RecommendData in list) {
            // A null head picture becomes an empty string instead of being skipped, which keeps
            // grid positions aligned with recommendData.
            imgPaths?.add(AppConfig.toSafeText(RecommendData.headPics) ?: "")
        }
        // The grid's URLs and click listener are rebound on every recommend response.
        RecommendLike()
    }

    /**
     * Called from the presenter's polling started in showGoods. It advances the carousel one page
     * with animation, and the index only grows; showGoods maps it back with a modulo.
     */
    override fun postOneLoop(count: Long?) {
        Logger.error("===商品====", "$count")
        val item = viewPager.currentItem
        viewPager.setCurrentItem(item + 1, true)
    }

    override fun showPrice(price: String?) {
        // For example, "12.5" is shown as "¥ 12.5", and null clears the price.
        tvPrice.text = if (null == price) "" else "¥ $price"
    }

    override fun formatDuring(value: String?) {
        tvTime.text = if (null == value) "" else value
    }

    /**
     * Updates only the two counters; the checked state was already set by the click.
     */
    override fun backLike(data: LikeBean?) {
        if (null == data) {
            return
        }

        val likeCount0 = data.likeCount ?: 0
        val unLikeCount0 = data.unLikeCount ?: 0
        cbLike.text = likeCount0.toString()
        cbDisLike.text = unLikeCount0.toString()
    }

    override fun backUnLike(data: LikeBean?) {
        if (null == data) {
            return
        }

        val likeCount0 = data.likeCount ?: 0
        val unLikeCount0 = data.unLikeCount ?: 0
        cbLike.text = likeCount0.toString()
        cbDisLike.text = unLikeCount0.toString()
    }

    private fun comment(list: List<GoodsComment>?) {
        if (null == list) {
            return
        }

        // Rows report their index and the clicked view, and the action is chosen by the view's id.
        commentView.setData(
            list as java.util.ArrayList<GoodsComment>?,
            object : ResultCallback<View> {
                override fun callBack(pos: Int, data: View?) {
                    handleAction(pos, data)
                }

                private fun handleAction(pos: Int, data: View?) {
                    when (data?.id) {
                        R.id.cbFeedback -> {
                            // 举报
                            val list = ArrayList<String>()
                            list.add(getString(R.string.feedback))
                            showDialog(FeedbackSelectListener(), list)

                        }

                        R.id.cbComment -> {
                            // 评论（回复）
                            parentId = list[pos].id ?: 0
                            discussDialog()
                        }

                        R.id.tvRepliesNum -> {
                            // 查看更多回复
                            val parentId = list[pos].id ?: 0
                            toCommentPage(parentId)
                        }

                        R.id.cbLike -> {
                            // 喜欢
                            val r = data as CheckBox
                            val item = list[pos]
                            val id = item.id ?: 0

                            // The row's checkbox has already toggled, so b is the requested state
                            // for this comment.
                            val b = r.isChecked ?: false
                            mPresenter?.likeItem(
                                goodsId,
                                id,
                                b,
                                object : ResultCallback<LikeBean?> {

                                    override fun callBack(code: Int, data: LikeBean?) {
                                        handleLikeItem(code, data)
                                    }

                                    private fun handleLikeItem(code: Int, data: LikeBean?) {
                                        // Failed or empty results leave the row as it is.
                                        // Otherwise the item is changed in place and the list is
                                        // pushed back to commentView.
                                        if (code != 1 || data == null) {
                                            return
                                        }

                                        // state 1 marks the comment liked, 0 cleared, matching the
                                        // page-level state codes.
                                        item.state = if (b) 1 else 0
                                        item.likeCount = data.likeCount
                                        item.unLikeCount = data.unLikeCount

                                        commentView.update(
                                            list as java.util.ArrayList<GoodsComment>?
                                        )
                                    }
                                })
                        }

                        R.id.cbDisLike -> {
                            // 不喜欢
                            val r = data as CheckBox
                            val item = list[pos]
                            val id = item.id ?: 0

                            val b = r.isChecked ?: false
                            mPresenter?.unlikeItem(
                                goodsId,
                                id,
                                b,
                                object : ResultCallback<LikeBean?> {
                                    override fun callBack(code: Int, data: LikeBean?) {
                                        handleUnlikeItem(code, data)
                                    }

                                    private fun handleUnlikeItem(code: Int, data: LikeBean?) {
                                        // Unlike the like handler, this checks only for data and
                                        // not the result code. State 2 marks the comment disliked.
                                        if (data == null) {
                                            return
                                        }

                                        item.state = if (b) 2 else 0
                                        item.likeCount = data.likeCount
                                        item.unLikeCount = data.unLikeCount

                                        commentView.update(
                                            list as java.util.ArrayList<GoodsComment>?
                                        )
                                    }
                                })
                        }
                    }
                }
            })
    }

    private fun showGoods(goods: Goods?) {
        val headPictures: List<HeadPicture>? = goods?.headPictures
        val author: Author? = goods?.author
        val price: Double? = goods?.price

        // Price and countdown are formatted by the presenter and come back through showPrice and
        // formatDuring.
        mPresenter?.loadPrice(price)
        mPresenter?.showCountdown(goods?.created, goods?.updated)

        // Null goods or title shows an empty title in both the toolbar and the header.
        val title: String? = goods?.title ?: ""
        tvPageTitle.text = title
        tvTitle.text = title

        // Tapped keywords in the description are routed to toDetail.
        tvDesc.setBackListener(object : KeyWordListener<String?> {
            override fun accept(keyWord: String?) {
                toDetail(keyWord)
            }
        })
        tvDesc.text = goods?.desc ?: ""

        GlideUtils.loadImageWithPlaceholder(
            getContext0(),
            author?.headPic,
            R.mipmap.icon_head_middle,
            pivUser
        )
        tvUserName.text = author?.name ?: ""

        // contentPics is a comma-separated URL list. For example, "a.jpg,b.jpg" gives two entries,
        // a value without a comma gives one, null gives none, and a trailing comma adds an empty
        // entry.
        val articleContent: String? = goods?.contentPics
        val ls = arrayListOf<String?>()
        articleContent?.let {
            if (it.contains(",")) {
                ls.addAll(it.split(","))
            } else {
                ls.add(it)
            }
        }

        prodDetailView.setData(ls, object : ResultCallback<View?> {
            override fun callBack(pos: Int, data: View?) {
                onDataClick(pos, data)
            }

            private fun onDataClick(pos: Int, data: View?) {

            }
        })

        if (headPictures != null && headPictures.size > 0) {
            // 轮播图控件大小设置
            val screenWidth = ScreenUtils.getScreenWidth()
            // Despite the names, these hold the first picture's width and height. Width 750 and
            // height 1000 give ratio 1.333, so on a 1080 px screen flParent becomes 1080 × 1440. A
            // missing or zero width gives ratio 0, and the layout is left unchanged.
            val screenHeight = headPictures[0]?.width ?: 0
            val centreHeight = headPictures[0]?.height ?: 0
            val scrRatio: Float = if (screenHeight <= 0) 0.0f else centreHeight * 1.0f / screenHeight
            if (scrRatio > 0) {
                val layoutParams = flParent.layoutParams
                layoutParams.width = screenWidth
                layoutParams.height = (screenWidth * scrRatio).toInt()
            }

            val count = headPictures.size

            viewPager.adapter = ProductLoopViewAdapter(getContext0(), headPictures)
            viewPager.toPosition(object : KeyWordListener<Int> {
                override fun accept(position: Int) {
                    onPositionChanged(position ?: 0)
                }

                private fun onPositionChanged(position: Int) {
                    // Maps the growing pager position onto the picture count. With count 3,
                    // position 7 gives index 1 and shows "2"; position -1 gives -1, which is
                    // raised to 2 and shows "3".
                    var index = position % count
                    if (index < 0) {
                        index += count
                    }

                    tvCurNum.text = "${index + 1}"
                }
            })

            if (count > 0) {
                tvCurNum.text = "1"
            }
            tvCount.text = count.toString()

            // Starts the presenter's timer that drives postOneLoop.
            mPresenter?.startPolling(count)
        }

        // The carousel block already handles null goods through safe calls. This return is what
        // stops the similar and recommend loads when there are no goods.
        if (null == goods) return

        // Stored for the follow toggle as well as the two loads below.
        authorId = goods?.authorId ?: 0
        val categoryId = goods?.categoryId ?: 0
        mPresenter?.loadSimilar(authorId, categoryId)
        mPresenter?.loadRecommend(authorId, goodsId)
    }

    /**
     * 跳转到详情页
     */
    @Synchronized
    private fun toDetail(keyWord: String?) {
        // 处理提到的用户
        if (keyWord?.contains("@") == true && (keyWord.length) > 1) {
            // Drops only the first character. For example, "@alice" becomes "alice"; a keyword
            // with "@" later in the text still loses just its first character.
            var userName = keyWord.substring(1)

            val users = ArrayList<String>()
            users.add(userName)

            mPresenter?.loadUserInfo(users, object : ResultCallback<List<UserInfo>> {
                override fun callBack(code: Int, t: List<UserInfo>?) {
                    handleUser(code, t)
                }

                private fun handleUser(code: Int, users: List<UserInfo>?) {
                    if (users == null || users.isEmpty()) {
                        return
                    }

                    val userInfo = users[0]
                    val userId = userInfo.id
                    // Only the first returned user is used, and ids of 0 or less do not navigate.
                    if (userId > 0) {
                        // 跳转到用户详情页
                        toUserInfo(userId)
                    }
                }
            })

            return
        }

        if (keyWord?.contains("#") == true) {
        }
    }

    /**
     * to user info.
     */
    private fun toUserInfo(integer: Int?) {
        mPresenter?.toUserDetail(integer ?: 0)
    }

    private fun setOrUpdateAdapter() {
        if (recyAdapter == null) {
            // The adapter is created only once there is data. Later calls just notify, so layout
            // setup and the item decoration are applied a single time.
            if (postDatas == null || postDatas?.isEmpty() == true) {
                return
            }

            recyAdapter = object : BaseRecyAdapter<SimilarBean>(getContext0(), postDatas) {
                override fun getLayoutViewId(viewType: Int): Int {
                    return R.layout.item_post_image
                }

                override fun convert(holder: BaseViewHolder, data: SimilarBean, position: Int) {
                    val ivHead = holder.getView<RatioImageView>(R.id.imageView)
                    ivHead.setClickEffect(true)
                    ivHead.setScaleType(ImageView.ScaleType.CENTER_CROP)
                    holder.setImage(
                        context,
                        AppConfig.toSafeText(data.headPics),
                        R.mipmap.prod_pic, R.id.imageView
                    )
                }
            }

            recyAdapter?.setOnRecyclerViewItemClickListener(object :
                BaseRecyAdapter.OnItemClickListener {
                override fun onItemClick(view: View, position: Int) {
                    // A tapped item opens another instance of this activity for that goods id;
                    // items with no id do nothing.
                    val target = postDatas?.get(position)
                    val id = target?.id

                    id?.let {
                        val intent = Intent(getActivity0(), ProdDetailActivity::class.java)
                        intent.putExtra("goodsId", it)
                        startActivity(intent)
                    }
                }
            })

            // 横向布局
            val lm = LinearLayoutManager(getContext0())
            // Horizontal list with spacing from the dp8 dimension between items.
            lm.orientation = LinearLayoutManager.HORIZONTAL
            recyclerSimilarPostView.layoutManager = lm
            recyclerSimilarPostView.addItemDecoration(
                RecyHorDecoration(getDimen_(R.dimen.dp8).toInt())
            )
            recyclerSimilarPostView.setHasFixedSize(true)
            recyclerSimilarPostView.isFocusable = false
            recyclerSimilarPostView.isFocusableInTouchMode = false
            recyclerSimilarPostView.adapter = recyAdapter
        } else {
            recyAdapter?.notifyDataSetChanged()
        }
    }

    private fun resetPostDatas() {
        if (postDatas == null) {
            postDatas = arrayListOf()
        } else {
            postDatas?.clear()
        }
    }

    private fun RecommendLike() {
        myNinePic.setUrlList(imgPaths)
        // The click listener is replaced on every recommend update and reads recommendData at
        // click time.
        myNinePic.setOnClickListener(object : KeyWordListener<Int?> {
            override fun accept(pos: Int?) {
                onImageClick(pos ?: 0)
            }

            private fun onImageClick(position: Int) {
                // The position indexes recommendData, which holds items in the same order as
                // imgPaths.
                val target = recommendData?.get(position)
                val id = target?.id

                id?.let {
                    val intent = Intent(getActivity0(), ProdDetailActivity::class.java)
                    intent.putExtra("goodsId", it)
                    startActivity(intent)
                }
            }
        })
    }

    private fun resetDatas() {
        if (imgPaths == null) {
            imgPaths = arrayListOf()
        } else {
            imgPaths?.clear()
        }
    }

    /**
     * EventBus subscriber, active because registerEventBus returns true; only events whose refresh
     * value is "CommentAct" reload the page.
     */
    @Subscribe
    fun eventRefresh(infoData: EventRefresh) {
        if (infoData.refresh == "CommentAct") {
            Logger.debug("CommentAct", infoData.name)
            loadData()
        }
    }

    override fun layoutResID(): Int {
        return R.layout.activity_prod_detail
    }

    override fun translucentStatusBar(): Boolean {
        return true
    }

    override fun registerEventBus(): Boolean {
        return true
    }
}
