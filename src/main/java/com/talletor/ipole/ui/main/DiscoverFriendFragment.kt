/*
 * Shows a paged list of posts from followed friends. Pages come back from SocialPresenter under
 * the "friend" method type through backData, which appends them to datas and then builds or
 * refreshes the RecyclerView adapter. A pull-to-refresh sets page to 1 and clears the list, while
 * load-more keeps the page; the page advances only after a non-empty response. Row buttons go
 * through onItemChildClick, which first stores the row's bean in item. The like, unlike and
 * collect callbacks then update item and every bean in datas with the same postId. EventRefresh
 * events set needToRefresh, and onResume uses it to reload from the server.
 */
package com.talletor.ipole.ui.main

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.SparseIntArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.aspsine.swipetoloadlayout.SwipeToLoadLayout
import com.talletor.base.ext.replaceText
import com.talletor.ipole.R
import com.talletor.ipole.adapter.ProductViewAdapter
import com.talletor.ipole.base.BaseFragment
import com.talletor.ipole.base.BaseRecyAdapter
import com.talletor.ipole.base.BaseView
import com.talletor.ipole.base.BaseViewHolder
import com.talletor.ipole.bean.AtUserBean
import com.talletor.ipole.bean.EventRefresh
import com.talletor.ipole.bean.FriendBean
import com.talletor.ipole.bean.HeadPicture
import com.talletor.ipole.bean.LikeBean
import com.talletor.ipole.bean.PostAddComment
import com.talletor.ipole.global.AppConfig
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.listener.ResultCallback
import com.talletor.ipole.presenter.SocialPresenter
import com.talletor.ipole.ui.post.CommentPostActivity
import com.talletor.ipole.ui.post.PostDetailActivity
import com.talletor.ipole.ui.product.ProdDetailActivity
import com.talletor.ipole.ui.set.FeedBackActivity
import com.talletor.ipole.ui.tags.LabelActivity
import com.talletor.ipole.utils.DecorationLine
import com.talletor.ipole.utils.DateFormatter
import com.talletor.ipole.utils.GlideUtils
import com.talletor.ipole.utils.PopupBuilder
import com.talletor.ipole.utils.ScreenUtils
import com.talletor.ipole.utils.SelectDialog
import com.talletor.ipole.utils.TextHelper
import com.talletor.ipole.utils.ToastHelper
import com.talletor.ipole.utils.UiUtils
import com.talletor.ipole.widget.ImageViewPager
import com.talletor.ipole.widget.MyEmojiAppEditText
import com.talletor.ipole.widget.PrettyImageView
import com.talletor.ipole.widget.ext.onAtClick
import com.talletor.ipole.widget.ext.onTagClick
import com.talletor.ipole.widget.expandtextview.ExpandableTextView1
import com.talletor.ipole.widget.mention.MentionInputListener

import org.greenrobot.eventbus.Subscribe

/**
 * 关注的好友
 */
class DiscoverFriendFragment : BaseFragment<BaseView, SocialPresenter>() {
    /**
     * Comment popup, built once by discussDialog and reused each time the dialog opens again.
     */
    private var popupWindowUtil: PopupBuilder? = null
    /**
     * Tells backData whether to clear datas before appending, so it must be set before loadFriends
     * is called.
     */
    private var pullDown = false
    /**
     * Next page to request: it starts at 1, is reset by a refresh and goes up by one only when a
     * response contains rows.
     */
    private var page = 1
    /**
     * Stays null until resetData runs, and the adapter is built on this same instance. It is
     * therefore cleared in place and never replaced, so the adapter keeps seeing it.
     */
    private var datas: ArrayList<FriendBean>? = null
    private var headPicView: PrettyImageView? = null
    /**
     * Stays null until discussDialog has built the popup, and onActivityResult inserts mentions
     * only when this is set.
     */
    private var etKeyWords: MyEmojiAppEditText? = null
    /**
     * Parent comment id passed to addComment, set back to 0 after each successful comment.
     */
    private var parentId = 0
    /**
     * Post id that sendComment passes to addComment.
     */
    private var postId: Int? = 0
    private var goodsId: Int? = 0
    /**
     * Created once by prodAdapter on the first non-empty data; after that, calls to prodAdapter
     * only notify it.
     */
    private var homeRecyAdapter: BaseRecyAdapter<FriendBean>? = null
    /**
     * Bean of the row last clicked. Like, unlike, collect and comment callbacks read it when they
     * run, so a click on another row first changes which bean they update.
     */
    private var item: FriendBean? = null

    // 视图创建
    override fun createView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflated layout is kept in main_layout and returned again if the view is recreated,
        // so the views are not inflated twice.
        if (main_layout == null) {
            main_layout = inflater?.inflate(R.layout.fragment_friend, container, false)
        }
        return main_layout
    }

    override fun initView() {
        // Fills in both empty-state texts inside relEmpty, which backData shows when the first
        // page comes back with no rows.
        val tvEmpty1 = view!!.findViewById<TextView>(R.id.tvEmpty1)

        tvEmpty1!!.text = getString(R.string.the_user_concerned_is_empty)

        val tvEmpty2 = view!!.findViewById<TextView>(R.id.tvEmpty2)


        tvEmpty2!!.text = getString(R.string.pay_more_attention_to_several_users)
    }

    override fun loadPresenter(): SocialPresenter? {
        return SocialPresenter()
    }

    // 数据实例化
    public override fun initData() {
        // First load starts from page 1 as a refresh, with loadServer false.
        loadData(true, false)
    }

    /**
     * 监听事件方法，添加@{registerEventBus}表示该类需要监听事件
     */
    @Subscribe
    fun eventRefresh(info: EventRefresh) {
        // Only these two keys count. Each sets the counter to 1 rather than adding to it, so
        // several events before a resume cause one reload.
        if (info.refresh == "refreshPost" || info.refresh == "refreshUserInfo") {
            needToRefresh = 1
        }
    }

    /**
     * Left empty because row clicks are handled by the adapter's child-click listener.
     */
    override fun onClick(v: View?) {}

    override fun initListener() {
        val refreshLayout = view!!.findViewById<SwipeToLoadLayout>(R.id.refreshLayout)
        // A refresh restarts from page 1, while load-more asks for the current page.
        refreshLayout.setOnRefreshListener { loadData(true, false) }
        refreshLayout.setOnLoadMoreListener { loadData(false, false) }

        val recyclerView = view!!.findViewById<RecyclerView>(R.id.swipe_target)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // When scrolling stops at the bottom, setting isLoadingMore starts the layout's
                // load-more, which calls loadData(false, false) through the listener above.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && UiUtils.isScrolledToBottom(recyclerView)) {
                    val refreshLayout = view!!.findViewById<SwipeToLoadLayout>(R.id.refreshLayout)
                    if (refreshLayout != null) {
                        refreshLayout.isLoadingMore = true
                    }
                }
            }
        })
    }

    override fun onNetworkLazyLoad() {
    }

    override fun refreshData(loadServer: Boolean) {
    }

    /**
     * Stops both spinners; both lookups return the same SwipeToLoadLayout.
     */
    override fun requestFinish() {
        val refreshLayout = view!!.findViewById<SwipeToLoadLayout>(R.id.refreshLayout)
        refreshLayout?.isRefreshing = false
        val loadLayout = view!!.findViewById<SwipeToLoadLayout>(R.id.refreshLayout)
        loadLayout?.isLoadingMore = false
    }

    /**
     * loadServer is passed straight to the presenter and is true only when onResume forces a
     * reload.
     */
    private fun loadData(pullDown: Boolean, loadServer: Boolean) {
        this.pullDown = pullDown
        if (pullDown) {
            page = 1
        }
        mPresenter?.loadFriends("friend", page, loadServer)
    }

    /**
     * Ignores every method type except "friend". For example, a refresh that returns 10 rows
     * clears the list, appends the 10 and sets page to 2. An empty load-more after that shows the
     * no-more toast, while an empty first page shows the empty layout.
     */
    override fun <T : Any?> backData(method_type: String, data: T) {
        if (method_type == "friend") {
            // For "friend" the payload is taken to be a list of FriendBean.
            val resp = data as ArrayList<FriendBean>
            if (pullDown) {
                resetData()
            }
            // isNullOrEmpty treats a null response the same as an empty one.
            if (!resp.isNullOrEmpty()) {
                page++
                datas?.addAll(resp)
                val relEmpty = view!!.findViewById<LinearLayout>(R.id.relEmpty)
                relEmpty.visibility = View.GONE
            } else {
                if (page > 1) {
                    ToastHelper.showMoreToast(getString(R.string.pushmsg_center_no_more_msg))
                } else {
                    val relEmpty = view!!.findViewById<LinearLayout>(R.id.relEmpty)
                    relEmpty.visibility = View.VISIBLE
                }
            }

            // Runs on both outcomes, so a list cleared by a refresh is redrawn even when nothing
            // new arrived.
            prodAdapter()
        }
    }

    override fun registerEventBus(): Boolean {
        return true
    }

    /**
     * Builds the adapter, divider and layout manager on the first call that has rows. It returns
     * early while the list is empty, and later calls only notify the adapter.
     */
    private fun prodAdapter() {
        if (homeRecyAdapter == null) {
            if (datas == null || datas!!.isEmpty()) return
            val screenWidth = ScreenUtils.getScreenWidth()
            // The adapter also serves as the expand listener of each content view, so it can
            // record expand state per position.
            homeRecyAdapter = object : BaseRecyAdapter<FriendBean>(getContext0(), datas), ExpandableTextView1.OnExpandListener {
                // Stays 0 and is passed as the width to updateForRecyclerView.
                private var etvWidth = 0
                // Maps an adapter position to its last expand state so a recycled row shows the
                // same state; positions with no entry read 0 through get.
                private val mPositionsAndStates = SparseIntArray()

                override fun getLayoutViewId(position: Int): Int {
                    return R.layout.item_friend
                }

                // The view's tag holds the position set in convert; a tag that is not an Int is
                // ignored.
                override fun onExpand(expandableTextView: ExpandableTextView1) {
                    val position = expandableTextView.tag
                    if (position is Int) {
                        mPositionsAndStates.put(
                                position,
                                expandableTextView.expandState
                        )
                    }
                }

                override fun onShrink(expandableTextView: ExpandableTextView1) {
                    val position = expandableTextView.tag
                    if (position is Int) {
                        mPositionsAndStates.put(position, expandableTextView.expandState)
                    }
                }

                // Binds a FriendBean to a row, with null counts and flags shown as 0 or false.
                override fun convert(holder: BaseViewHolder, bean: FriendBean, position: Int) {

                    val friendName = bean.friendName ?: ""

                    val length = friendName.length
                    // When the friend name is empty the friend line is hidden, and when it has
                    // text the name is highlighted inside like_to_you. EmptyDataCallback is passed
                    // to highlight, so clicks on the name do nothing.
                    if (length > 0) {
                        // 好友名高亮显示
                        val friend = getString(R.string.like_to_you)
                        val message = String.format(friend, friendName)
                        holder.setText(
                                R.id.tvGoodFriend,
                                TextHelper.highlight(context!!, friendName, message, EmptyDataCallback(), R.color.c_333333)
                        )
                        holder.setVisibility(R.id.tvGoodFriend, View.VISIBLE)
                    } else {
                        holder.setVisibility(R.id.tvGoodFriend, View.GONE)
                    }

                    val picViewPager = holder.getView<ImageViewPager>(R.id.event_header_view)
                    val picList = bean.picList
                    // Without a picture list the pager is emptied and the counter views are left
                    // as they were.
                    if (picList != null) {
                        val layoutParamsVP = (holder.getView<View>(R.id.layout_size) as RelativeLayout).layoutParams
                        // Sizes the frame to the first picture. For example, a picture of 1080 by
                        // 720 on a 1080-wide screen gives a ratio of 0.667 and a height of 720.
                        resetSize(picList, 0, layoutParamsVP, screenWidth)

                        val size = picList.size
                        val adapter = ProductViewAdapter(context!!, picList)
                        adapter.setOnClickListenter(object : ResultCallback<View> {
                            override fun callBack(result_code: Int, data: View?) {
                                data as View
                                var postId = bean.postId ?: 0
                                var goodsId = bean.goodsId ?: 0
                                // A goodsId above 0 opens product detail; otherwise post detail
                                // opens with postId, which falls back to 0.
                                if (goodsId > 0) {
                                    val intent = Intent(getActivity0(), ProdDetailActivity::class.java)
                                    intent.putExtra("goodsId", goodsId)
                                    startActivity(intent)
                                } else {
                                    val intent = Intent(getActivity0(), PostDetailActivity::class.java)
                                    intent.putExtra("postId", postId)
                                    startActivity(intent)
                                }
                            }
                        })
                        // On each page change the counter shows the 1-based index and the frame is
                        // resized to that picture's ratio.
                        picViewPager.toPosition(
                                object : KeyWordListener<Int> {
                                    override fun accept(data: Int) {
                                        holder.setText(
                                                R.id.tvNumInfo,
                                                (data + 1).toString()
                                        )

                                        resetSize(picList, data, layoutParamsVP, screenWidth)
                                    }
                                }
                        )
                        picViewPager.setAdapter(adapter)
                        holder.setText(R.id.tvNumInfo, "1")
                        holder.setText(
                                R.id.tvNumTotal,
                                (if (size == 0) 1 else size).toString()
                        )
                        // The counter is shown only when there is more than one picture.
                        holder.setVisibility(R.id.numLayout, if (size > 1) View.VISIBLE else View.GONE)
                    } else {
                        picViewPager.removeAllViews()
                    }

                    // 点赞控件
                    val cb1 = holder.getView<CheckBox>(R.id.cbLike)
                    val cb2 = holder.getView<CheckBox>(R.id.cbUnLike)
                    val cb3 = holder.getView<CheckBox>(R.id.cbCollect)
                    cb1.isChecked = bean.liked ?: false
                    cb2.isChecked = bean.unLiked ?: false
                    cb3.isChecked = bean.collected ?: false

                    // 内容相关===========begin
                    val content = if (bean.desc == null) "" else bean.desc
                    val tags = bean.tags
                    val sb = StringBuilder()
                    sb.append(content)
                    if (!tags.isNullOrEmpty()) {
                        sb.append("\n")
                        for (tag in tags) {
                            sb.append("#")
                            sb.append(tag.name)
                            sb.append(" ")
                        }
                    }
                    val contentView = holder.getView<ExpandableTextView1>(R.id.tvContent)
                    // onExpand and onShrink read this tag to know which position to store.
                    contentView.tag = position
                    contentView.setExpandListener(this)
                    // This local reuses the name position but holds the stored expand state, 0 if
                    // none, which updateForRecyclerView receives as its third argument.
                    val position = mPositionsAndStates.get(position)
                    // Clicked spans in the content are passed to toUserOrTagDetail.
                    contentView.setBackListener(object : KeyWordListener<String> {
                        override fun accept(data: String) {
                            toUserOrTagDetail(data, bean)
                        }
                    })
                    contentView.updateForRecyclerView(sb, etvWidth, position)
                    // 内容相关===========end

                    // 点赞数
                    holder.setText(R.id.tvTime, DateFormatter.formatRelativeTime(if (bean.updated == null) 0 else bean.updated!!))
                    holder.setText(R.id.cbLike, (if (bean.likeCount == null) 0 else bean.likeCount).toString())
                    holder.setText(
                            R.id.cbUnLike,
                            (if (bean.unLikeCount == null) 0 else bean.unLikeCount).toString()
                    )
                    // 评论数
                    holder.setText(
                            R.id.tvCommentCount,
                            (if (bean.replyCount == null) 0 else bean.replyCount).toString()
                    )
                    // 用户名
                    val nickname = bean.userName ?: ""
                    holder.setText(R.id.tvNickName, nickname)

                    // 用户头像
                    holder.setImage(
                            context, AppConfig.toSafeString(bean.userHeadPic), R.mipmap.icon_head_middle,
                            R.id.ivHeader)
                    holder.setChecked(R.id.cbCollect, bean.collected ?: false)

                }

            }

            // Child-click handling applies only to the view ids listed after the listener.
            homeRecyAdapter?.let {
                it.setOnViewInItemClickListener(object :
                        BaseRecyAdapter.OnItemChildClickListener {
                    override fun onItemChildClick(v: View, position: Int) {

                        // item becomes null when datas is null.
                        item = datas?.let { datas?.get(position) }

                        when (v.id) {
                            R.id.tvMenu -> {
                                val menus = ArrayList<String>()
                                menus.add(getString(R.string.feedback))
                                // The dialog lists one entry, feedback, which is index 0. Index 1
                                // calls fetchByTarget with "author" for the item's post and
                                // discards the result through EmptyStringCallback.
                                showDialog(object : SelectDialog.ItemSelectListener { override fun onItemPicked(parent: AdapterView<*>, view: View, selectIndex: Int, id: Long) {
                                    when (selectIndex) {
                                        0 -> {
                                            // 意见反馈
                                            val intent = Intent(getContext0(), FeedBackActivity::class.java)
                                            startActivity(intent)
                                        }
                                        1 -> {
                                            if (item != null) {
                                                val postId = item?.let { it.postId }
                                                if (postId != null) {
                                                    mPresenter?.fetchByTarget(postId, "author", false, EmptyStringCallback())
                                                }
                                            }
                                        }
                                    }

                                } }, menus)
                            }
                            R.id.tvCommentCount -> {
                                // 去评论页
                                val intent = Intent(getActivity0(), CommentPostActivity::class.java)
                                intent.putExtra(
                                        "postId", if (item == null
                                                || item!!.postId == null
                                        ) 0
                                        else item!!.postId!!
                                )
                                startActivity(intent)
                            }
                            R.id.cbCollect -> collect(v)
                            R.id.llUser -> {
                                // 跳转到用户详情
                                val userId = if (item == null) 0 else item!!.userId
                                // Asks the presenter to open the user's detail, using 0 when there
                                // is no user id.
                                mPresenter?.toUserDetail(userId ?: 0)
                            }
                            // The adapter position is passed along so a successful like or unlike
                            // can redraw just that row.
                            R.id.cbLike -> likeClick(v, position)
                            R.id.cbUnLike -> unlikeClick(v, position)
                        }
                    }
                }, R.id.tvMenu, R.id.cbCollect, R.id.llUser, R.id.cbLike, R.id.cbUnLike, R.id.tvCommentCount)
            }
            val manager = LinearLayoutManager(getContext0())
            // The divider is added only on this first-build path, so it is never stacked twice.
            view!!.findViewById<RecyclerView>(R.id.swipe_target).addItemDecoration(
                    DecorationLine(
                            getContext0(),
                            0,
                            0,
                            1,
                            0,
                            0,
                            R.color.c_dddddd,
                            false,
                            false
                    )
                                                                                         )
            view!!.findViewById<RecyclerView>(R.id.swipe_target).setHasFixedSize(true)
            view!!.findViewById<RecyclerView>(R.id.swipe_target).itemAnimator = DefaultItemAnimator()
            view!!.findViewById<RecyclerView>(R.id.swipe_target).layoutManager = manager
            view!!.findViewById<RecyclerView>(R.id.swipe_target).adapter = homeRecyAdapter
        } else {
            // The adapter already exists and shares datas, so a notify is enough.
            homeRecyAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * The checkbox already shows its toggled state, which is sent as the wanted unlike state. On
     * success, item takes that state and the server's counts, and its like is cleared. On failure
     * the checkbox is switched back.
     */
    private fun unlikeClick(v: View, position: Int) {
        val nowCbLike = v as CheckBox
        val checkedLike = nowCbLike.isChecked
        // Returns without sending a request when the clicked item has no postId.
        val postId = item?.postId ?: return
        mPresenter?.run {
            this.unlikeItem(
                    postId,
                    checkedLike,
                    object : ResultCallback<LikeBean> {

                        override fun callBack(result_code: Int, data: LikeBean?) {
                            data as LikeBean?
                            var checkedLikeChanged: Boolean
                            if (result_code == 1) { // 操作成功
                                checkedLikeChanged = checkedLike
                                // 改变相关状态
                                item?.unLiked = checkedLikeChanged
                                item?.likeCount = data?.likeCount
                                item?.unLikeCount = data?.unLikeCount
                                if (item?.liked == true) {
                                    item!!.liked = false
                                }
                                // Payload 1 asks for a partial rebind of this row only.
                                homeRecyAdapter?.notifyItemChanged(position, 1)
                            } else { // 操作失败
                                checkedLikeChanged = !checkedLike
                                nowCbLike.isChecked = checkedLikeChanged
                            }
                            // This loop runs after both success and failure, writing the reached
                            // state and the counts from data into every bean with this postId. The
                            // counts become null when data is null.
                            datas?.let {
                                for (bean in it) {
                                    if (bean.postId != postId) {
                                        continue
                                    }
                                    bean.unLiked = checkedLikeChanged
                                    bean.likeCount = data?.likeCount
                                    bean.unLikeCount = data?.unLikeCount
                                    // An unlike clears the like on the same bean, because the two
                                    // are kept exclusive.
                                    if (bean.unLiked == true) {
                                        bean.liked = false
                                    }
                                    homeRecyAdapter?.notifyDataSetChanged()
                                }
                            }

                        }


                    }
            )
        }

    }

    /**
     * Same flow as unlikeClick, but for likes. For example, if the box is checked and the request
     * fails, checkedLikeChanged becomes false and the box is unchecked.
     */
    private fun likeClick(v: View, position: Int) {
        val nowCbLike = v as CheckBox
        val checkedLike = nowCbLike.isChecked
        val postId = item?.postId ?: return
        mPresenter?.run {
            this.likeItem(
                    postId,
                    checkedLike,
                    object : ResultCallback<LikeBean> {

                        override fun callBack(result_code: Int, data: LikeBean?) {
                            val checkedLikeChanged: Boolean
                            data as LikeBean?
                            // 操作成功
                            if (result_code == 1) {
                                checkedLikeChanged = checkedLike
                                // 改变相关状态
                                item?.liked = checkedLikeChanged
                                item?.likeCount = data?.likeCount
                                item?.unLikeCount = data?.unLikeCount
                                val unLiked = item?.unLiked ?: false
                                if (unLiked) {
                                    item?.unLiked = false
                                }
                                homeRecyAdapter?.notifyItemChanged(position, 1)
                            } else {
                                // 操作失败
                                checkedLikeChanged = !checkedLike
                                nowCbLike.isChecked = checkedLikeChanged
                            }
                            datas?.let {
                                // Skips beans with a null postId before comparing them with the
                                // clicked id.
                                for (bean in datas!!) {
                                    if (bean.postId == null || bean.postId != postId) {
                                        continue
                                    }
                                    bean.liked = checkedLikeChanged
                                    bean.likeCount = data?.likeCount
                                    bean.unLikeCount = data?.unLikeCount
                                    // unLiked is cleared on every matching bean, even when the
                                    // like was being removed.
                                    if (bean.unLiked == true) {
                                        bean.unLiked = false
                                    }
                                    homeRecyAdapter?.notifyDataSetChanged()
                                }
                            }
                        }
                    }
            )
        }
    }

    /**
     * resultCode 2 returns the users chosen in LabelActivity under "atUser". Each non-empty
     * userName is inserted into the comment box with an "@" prefix, and nothing happens if the
     * popup was never built.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (resultCode == 2) {
            val atUsers = intent?.getParcelableArrayListExtra<AtUserBean>("atUser")
            if (!atUsers.isNullOrEmpty() && this.etKeyWords != null) {
                for (i in 0 until atUsers.size) {
                    val friend = atUsers[i]
                    val username = friend?.userName ?: ""
                    if (username.length > 0) {
                        etKeyWords?.setText(username, "@")
                    }
                }
            }
        }
    }

    // 评论
    private fun discussDialog() {
        // The popup views are built only on the first call and reused after that.
        if (popupWindowUtil == null) {
            val dialogView = LayoutInflater.from(getContext0())
                    .inflate(
                            R.layout.layout_discuss_dialog, view!!.findViewById<SwipeToLoadLayout>(
                            R.id.refreshLayout), false
                            )
            headPicView = dialogView.findViewById(R.id.ivIcon)
            etKeyWords = dialogView.findViewById(R.id.etDiscussMsg)
            // Typing "@" removes it and opens LabelActivity with request code 1; the picks come
            // back through onActivityResult.
            etKeyWords?.setOnMentionInputListener(object : MentionInputListener {
                override fun onMentionTrigger(text: String?) {
                    if (text == "@") {
                        etKeyWords?.replaceText("")
                        val intent = Intent(getContext0(), LabelActivity::class.java)
                        startActivityForResult(intent, 1)
                    }
                }
            })
            // The keyboard's done action closes the popup and hides the keyboard before sending,
            // while the send button sends and leaves the popup open.
            UiUtils.setOnDoneListener(etKeyWords, object : KeyWordListener<EditText> {
                override fun accept(data: EditText) {
                    popupWindowUtil?.dismiss()
                    hideSoftKeyboard()
                    sendComment(etKeyWords)
                }
            })
            popupWindowUtil = PopupBuilder(getContext0()).setSize(0, 0)
                    .setContentView(dialogView)
                    .setButtonClickListeners(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            val id = v?.id
                            if (id == R.id.tvSend) {
                                sendComment(etKeyWords)
                            }
                        }
                    }, R.id.tvSend)
                    .setAnimationStyle(R.style.main_menu_animstyle)
                    .setOutsideTouchable(true)
        }

        // The poster's avatar is reloaded each time the dialog opens.
        if (headPicView != null) {
            GlideUtils.loadImageWithPlaceholder(
                    getContext0(), mPresenter?.userIcon,
                    R.mipmap.header,
                    headPicView!!
                                               )

        }
        showSoftKeyboardAndFocus(etKeyWords, true)
        if (popupWindowUtil != null) {
            popupWindowUtil!!.showAtLocation(
                    view!!.findViewById<SwipeToLoadLayout>(R.id.refreshLayout)
                                            )
        }
    }

    /**
     * Needs an input and a logged-in user, since isLogin(true) must return true. It sends the text
     * with parentId and an empty mention list. On success it clears the input and resets parentId.
     * A positive commentNum becomes item's replyCount and the list is redrawn; a zero or missing
     * count changes nothing.
     */
    private fun sendComment(etKeyWords: EditText?) {
        if (etKeyWords == null) return
        if (mPresenter?.isLogin(true) != true) {
            return
        }

        val atsValue = ArrayList<Int>(0)

        mPresenter?.run {
            this.addComment(postId,
                    userId,
                    etKeyWords.editableText,
                    parentId,
                    false,
                    1,
                    0,
                    atsValue,
                    object : ResultCallback<PostAddComment> {

                        override fun callBack(result_code: Int, data: PostAddComment?) {
                            data as PostAddComment?
                            if (result_code == 1) {
                                etKeyWords.setText("")
                                parentId = 0
                                var commentCount = 0
                                if (data == null || data!!.commentNum == null) {
                                    commentCount = 0
                                } else {
                                    commentCount = data!!.commentNum!!
                                }
                                if (commentCount > 0) {
                                    if (item != null) {
                                        item?.let { it.replyCount = commentCount }
                                    }
                                    prodAdapter()
                                }
                            }
                        }


                    }
            )
        }
    }

    // 点击@用户或#话题, 去掉首字符后跳转详情
    @Synchronized
    private fun toUserOrTagDetail(text: String, bean: FriendBean) {
        val detailTagName: String
        val detailUserName: String
        // Uses contains rather than a prefix check, and "@" is tested first. For example, "@amy"
        // opens user "amy", and text holding both characters goes to the user branch.
        if (text.contains("@") && text.length > 1) {
            detailUserName = text.substring(1)
            view!!.findViewById<RecyclerView>(R.id.swipe_target).onAtClick(getContext0(), detailUserName, bean.ats)
        } else if (text.contains("#") && text.length > 1) {
            detailTagName = text.substring(1)
            view!!.findViewById<RecyclerView>(R.id.swipe_target).onTagClick(getContext0(), detailTagName, bean.tags)
        }
    }

    // 收藏
    private fun collect(v: View) {
        // Asks for the opposite of the item's stored collected flag, not the checkbox state, and
        // stops when there is no post id.
        val cb = v as CheckBox
        val collect = item?.collected ?: false
        val postId = if (item == null) 0 else item!!.postId ?: 0

        if (postId == 0) {
            return
        }
        mPresenter?.run {
            this.fetchAction(
                    postId,
                    !collect,
                    object : ResultCallback<Any> {

                        override fun callBack(result_code: Int, data: Any?) {
                            // Success keeps the flipped value and failure keeps the original.
                            // Either way the checkbox, item and every bean with this postId are
                            // set to it.
                            val collect1 = if (result_code == 1) { // 操作成功
                                !collect
                            } else { // 操作失败
                                collect
                            }
                            cb.isChecked = collect1
                            item?.let { it.collected = collect1 }
                            datas?.let {
                                for (bean in datas!!) {
                                    if (bean.postId != postId) {
                                        continue
                                    }
                                    bean.collected = collect1
                                    homeRecyAdapter?.notifyDataSetChanged()
                                }
                            }

                        }


                    }
            )
        }
    }

    @Synchronized
    private fun resetSize(picList: List<HeadPicture>?, position: Int, lp: ViewGroup.LayoutParams, screenWidth: Int) {
        try {
            val pice = picList
            val width = if (pice == null || null == pice[position].width) {
                0
            } else {
                pice[position].width
            }
            val height = if (pice == null || null == pice[position].height) {
                0
            } else {
                pice[position].height
            }
            var aspectRatio = 1.0f
            if (width!! > 0) {
                aspectRatio = height!!.toFloat() / width
            }
            if (aspectRatio > 0) {
                lp.width = screenWidth
                lp.height = (lp.width * aspectRatio).toInt()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Clears the list in place so the adapter keeps its reference.
     */
    private fun resetData() {
        if (datas == null) {
            datas = ArrayList()
        } else {
            datas!!.clear()
        }
    }

    override fun onResume() {
        super.onResume()
        //强制刷新
        if (needToRefresh > 0) {
            // Takes one pending refresh and reloads page 1 from the server.
            needToRefresh--
            loadData(true, true)
        }
    }
}
