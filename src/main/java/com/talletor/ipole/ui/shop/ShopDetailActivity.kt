/*
 * Shows a profile screen for either a plain user (when the authorId extra is 0) or a shop author,
 * with a collapsing header of profile info above one RecyclerView that switches between three
 * tabs: a three-column post grid, an expandable post list and, for authors, a goods list. Every
 * load goes through loadProdData, which refreshes the header through getUserInfo on pull-down and
 * asks the presenter for a page of the selected tab. Results come back through author, authorList
 * and goodsAuthor, which append to that tab's list and build its adapter on the first non-empty
 * page. The shared pullDown flag and the per-tab page counters link each request to its result,
 * and a result is applied to whichever tab is selected when it arrives. App-bar offset and scroll
 * listeners decide when pull-to-refresh and load-more are enabled, and fade the header as the bar
 * collapses.
 */
package com.talletor.ipole.ui.shop

import android.content.Intent
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.SparseIntArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout

import com.aspsine.swipetoloadlayout.OnLoadMoreListener
import com.aspsine.swipetoloadlayout.OnRefreshListener
import com.talletor.base.ext.replaceText
import com.talletor.ipole.R
import com.talletor.ipole.adapter.ProductViewAdapter
import com.talletor.ipole.base.BaseActivity
import com.talletor.ipole.base.BaseRecyAdapter
import com.talletor.ipole.base.BaseViewHolder
import com.talletor.ipole.bean.AtUserBean
import com.talletor.ipole.bean.ByAuthorBean
import com.talletor.ipole.bean.EventRefresh
import com.talletor.ipole.bean.HeadPicture
import com.talletor.ipole.bean.PostAddComment
import com.talletor.ipole.bean.ShopProdBean
import com.talletor.ipole.bean.ShopUserBean
import com.talletor.ipole.bean.Tags
import com.talletor.ipole.bean.UserInfo
import com.talletor.ipole.global.AppConfig
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.listener.ResultCallback
import com.talletor.ipole.presenter.ShopAuthorPresenter
import com.talletor.ipole.ui.post.PostDetailActivity
import com.talletor.ipole.ui.product.ProdDetailActivity
import com.talletor.ipole.ui.set.FeedBackActivity
import com.talletor.ipole.ui.shop.author.ShopAuthorView
import com.talletor.ipole.ui.tags.LabelActivity
import com.talletor.ipole.ui.tags.TagDetailActivity
import com.talletor.ipole.utils.DateFormatter
import com.talletor.ipole.utils.DialogBuilder
import com.talletor.ipole.utils.GlideUtils
import com.talletor.ipole.utils.Logger
import com.talletor.ipole.utils.NumberFormatter
import com.talletor.ipole.utils.PopupBuilder
import com.talletor.ipole.utils.ScreenUtils
import com.talletor.ipole.utils.ToastHelper
import com.talletor.ipole.utils.UiUtils
import com.talletor.ipole.widget.ImageViewPager
import com.talletor.ipole.widget.MyEmojiAppEditText
import com.talletor.ipole.widget.MyFlexboxLayout
import com.talletor.ipole.widget.PrettyImageView
import com.talletor.ipole.widget.ext.onAtClick
import com.talletor.ipole.widget.ext.onTagClick
import com.talletor.ipole.widget.expandtextview.ExpandableTextView1

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_shop_detail.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class ShopDetailActivity : BaseActivity<ShopAuthorView, ShopAuthorPresenter>(), ShopAuthorView {

    /**
     * Shop author id from the intent; 0 means the screen shows a plain user, and isUser is set
     * from it in initView.
     */
    private var authorId = 0
    var dialog: DialogBuilder? = null

    private var prodDatas: ArrayList<ShopProdBean>? = null
    /**
     * Last app-bar offset seen, 0 when fully expanded and negative as the bar collapses; refresh
     * is enabled only while it is 0.
     */
    private var verticalOffset0: Int = 0
    /**
     * Change between the last two app-bar offsets; a positive value means the bar is moving toward
     * expanded, and then load-more stays off at the list bottom.
     */
    private var verticalDown: Int = 0
    /**
     * Share of the app bar collapsed, from 0 (expanded) to 1 (collapsed); above 0.5 the toolbar
     * follow button takes over from the header one.
     */
    private var collapseFraction: Float = 0.toFloat()
    /**
     * Whether the request in flight restarts from page 1; the result callbacks read it to decide
     * between clearing the list and appending.
     */
    private var pullDown: Boolean = false
    private var isUser: Boolean = false
    /**
     * User whose profile is shown; first taken from the intent, then replaced by the userId in the
     * author response, and used for follow, fans and following actions.
     */
    @get:JvmName("shopUserId") var userId: Int = 0
    private var hasFollowed: Boolean = false


    /**
     * Set to 1 once the list settles at its bottom and back to 0 when it is at its top; while it
     * is 1 the app-bar listener does not turn refresh back on.
     */
    private var isScrolling: Int = 0

    /**
     * Post that sendComment attaches a new comment to.
     */
    private var postId: Int? = 0
    private var goodsId: Int? = 0

    private var headPicView: PrettyImageView? = null
    private var etKeyWords: MyEmojiAppEditText? = null
    /**
     * Comment popup, built once by discussDialog and reused on later calls.
     */
    private var popupWindowUtil: PopupBuilder? = null
    /**
     * Parent comment id passed with a new comment; reset to 0 after a comment is added.
     */
    private var parentId: Int = 0

    /**
     * Adapter of the goods tab, created on the first non-empty goods page.
     */
    private var recyListAdapter2: BaseRecyAdapter<ShopProdBean>? = null


    override fun loadPresenter(): ShopAuthorPresenter {
        return ShopAuthorPresenter()
    }


    override fun initView() {
        // The empty view, the link and the description start hidden; author shows the link and
        // description only when they are non-empty.
        relEmpty.visibility = View.GONE
        tvUrl.visibility = View.GONE
        tvShopContent.visibility = View.GONE

        position = type0

        // A missing intent or extra both give 0, which selects the plain-user mode below.
        authorId = intent?.getIntExtra("authorId", 0)?:0

        userId = intent?.getIntExtra("userId", 0)?:0

        Logger.error("authorId", "" + authorId)
        // Plain users have no goods, so the third tab button and its spacer are hidden for them.
        if (authorId == 0) {//个人
            isUser = true
            imgDetail3.visibility = View.GONE
            sPaceProd.visibility = View.GONE
        } else {//他人
            //直接查询用户
            isUser = false
            imgDetail3.visibility = View.VISIBLE
            sPaceProd.visibility = View.VISIBLE
        }
        // The follow button is hidden when the shown user is the logged-in user, compared through
        // the presenter's userId.
        if (userId == mPresenter?.userId) {
            cbBtnFollow.visibility = View.INVISIBLE
        } else {
            cbBtnFollow.visibility = View.VISIBLE
        }

        // The toolbar follow button stays hidden until the app bar is more than half collapsed and
        // the user is not followed yet.
        cbBtnFollowBar.visibility = View.GONE
    }

    override fun initData() {
        // First load of the grid tab: pull-down mode, so page 1 and the header info are fetched,
        // with isFirst set to true.
        loadProdData(true, true)
    }



    override fun initListener() {
        tvBack.setOnClickListener(this)
        tvRight.setOnClickListener(this)
        cbBtnFollow.setOnClickListener(this)
        cbBtnFollowBar.setOnClickListener(this)
        llFollow.setOnClickListener(this)
        llFan.setOnClickListener(this)
        llPostNum.setOnClickListener(this)

        refreshLayout.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh() {
                //下拉刷新逻辑

                loadProdData(true, false)
            }
        })
        refreshLayout.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {

                // Load-more asks for the next page of the current tab, whose counter was advanced
                // by the last non-empty result.
                loadProdData(false, false)
            }
        })
        recyclerShop.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Load-more is driven by hand: when scrolling stops at the bottom it is enabled
                // and started, unless the app bar was last moving toward expanded.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (UiUtils.isScrolledToBottom(recyclerView)) {
                        if (refreshLayout != null) {
                            // Marks the list as at its bottom, which keeps the app-bar listener
                            // from enabling refresh until the list returns to its top.
                            isScrolling = 1
                            if (verticalDown > 0) {
                                refreshLayout.isLoadingMore = false
                                refreshLayout.isLoadMoreEnabled = false
                            } else {
                                refreshLayout.isLoadMoreEnabled = true
                                refreshLayout.isLoadingMore = true
                            }

                        }
                    } else {
                        // Stopping anywhere but the bottom cancels and disables load-more.
                        refreshLayout.isLoadingMore = false
                        refreshLayout.isLoadMoreEnabled = false
                    }
                }
                // Refresh is allowed only when the list is at its top and the app bar is fully
                // expanded (offset 0); anywhere else it is off.
                if (!recyclerView.canScrollVertically(-1)) {
                    isScrolling = 0
                    refreshLayout.isRefreshEnabled = verticalOffset0 >= 0
                } else {
                    refreshLayout.isRefreshEnabled = false
                }
            }
        })

        mAppBar.addOnOffsetChangedListener { appBarLayout, verticalOffset ->
            Logger.error("bar", "" + verticalOffset)

            // Keeps the latest offset and its change from the previous one, e.g. going from -120
            // to -80 gives verticalDown 40, a move toward expanded.
            if (verticalOffset != verticalDown) {
                verticalDown = verticalOffset - verticalOffset0
                verticalOffset0 = verticalOffset
            }
            // A fully expanded bar turns refresh on (unless the list is at its bottom) and always
            // stops and disables load-more.
            if (verticalOffset >= 0) {
                if (isScrolling == 0) {
                    refreshLayout.isRefreshEnabled = true
                }
                refreshLayout.isLoadingMore = false
                refreshLayout.isLoadMoreEnabled = false
            } else {
                refreshLayout.isRefreshEnabled = false
            }
            val totalScrollRange = appBarLayout.totalScrollRange
            // For example, an offset of -150 with a scroll range of 300 gives a fraction of 0.5.
            collapseFraction = (1.0f * Math.abs(verticalOffset)) / totalScrollRange


            // Header fade-out during the first half of the collapse: a fraction of 0.25 gives
            // alpha 1 - 0.5 = 0.5, and 0.5 gives 0.
            val right = 1 - collapseFraction * 2
            if (collapseFraction > 0.5f) {
                // The toolbar follow button fades in over the second half: a fraction of 0.75
                // gives (0.75 - 0.5) * 2 = 0.5.
                val alpha = (collapseFraction - 0.5f) * 2//0-1，展开到折叠
                // The header follow button is faded only when it is shown, i.e. when the profile
                // is not the logged-in user's own.
                if (userId != mPresenter?.userId) {
                    cbBtnFollow.alpha = 0f
                }
                llHeadTop.alpha = 0f
                relHeader.alpha = 0f
                cbBtnFollowBar.alpha = alpha
                // The toolbar follow button is shown only while the user is not followed yet.
                if (!hasFollowed) {
                    cbBtnFollowBar.visibility = View.VISIBLE
                }

            } else {

                cbBtnFollow.alpha = right
                llHeadTop.alpha = right
                relHeader.alpha = right
                cbBtnFollowBar.alpha = 0f
                // Below half collapse, the toolbar follow button is hidden again whatever the
                // follow state.
                cbBtnFollowBar.visibility = View.GONE
            }
        }


        // Maps the three tab buttons to type0, type1 and type2; an unknown id keeps the current
        // tab, and the choice is then applied by setTabSelection.
        rgBtn.setOnCheckedChangeListener { group, checkedId ->
            position = when (checkedId) {
                R.id.imgDetail1 -> {
                    type0
                }
                R.id.imgDetail2 -> {
                    type1
                }
                R.id.imgDetail3 -> {
                    type2
                }
                else -> {
                    position
                }
            }
            setTabSelection(position)
        }
    }


    /**
     * Called when a request ends: stops both spinners and turns both gestures off until the scroll
     * and offset listeners enable them again.
     */
    override fun requestFinish() {
        refreshLayout?.isRefreshing = false
        refreshLayout?.isLoadingMore = false
        refreshLayout.isRefreshEnabled = false
        refreshLayout.isLoadMoreEnabled = false
    }


    override fun onClick(c: View?) {
        when (c?.id) {
            R.id.tvBack -> {
                finish()
            }
            R.id.llFan -> {
                //粉丝
                val it = Intent(getActivity0(), FanActivity::class.java)
                // The fans screen is opened for the shown user, with the target type "user".
                it.putExtra("targetId", userId)
                it.putExtra("targetType", "user")
                startActivity(it)
            }
            R.id.llFollow -> {
                //关注
                val it = Intent(getActivity0(), FollowActivity::class.java)
                it.putExtra("userId", userId)
                startActivity(it)
            }
            R.id.cbBtnFollow, R.id.cbBtnFollowBar -> {

                // The checkbox has already flipped when the click arrives, so isChecked is the
                // state the user asked for: true means follow, false means unfollow.
                val check = (c as CheckBox).isChecked

                mPresenter?.toggleFollow(userId, "user", check, object : ResultCallback<String?> {
                    override fun callBack(code: Int, data: String?) {
                        // Code 1 means the request worked, so both boxes end up checked only when
                        // the user is followed afterwards; e.g. an unfollow request (check false)
                        // that works (b true) leaves both unchecked, and one that fails leaves
                        // both checked.
                        val b = code == 1
                        if (b == check) {
                            cbBtnFollow.isChecked = true
                            cbBtnFollowBar.isChecked = true
                            cbBtnFollowBar.visibility = View.GONE
                        } else {
                            cbBtnFollow.isChecked = false
                            cbBtnFollowBar.isChecked = false
                            // After an unfollow from the toolbar, its button is shown again so the
                            // user can follow again from the bar.
                            if (c?.id == R.id.cbBtnFollowBar)
                                cbBtnFollowBar.visibility = View.VISIBLE
                        }
                        // Reloads the header so counts and the follow text match the new state,
                        // and announces the change to other screens through EventBus.
                        getUserInfo()

                        val eventRefresh = EventRefresh()
                        eventRefresh.refresh = "refreshUserInfo"
                        EventBus.getDefault().post(eventRefresh)
                    }
                })
            }

            R.id.tvRight -> {
                //更多
                val list = ArrayList<String>()
                list.add(getString(R.string.take_to_black))
                list.add(getString(R.string.report_me))

                showDialog(DialogItemListener(this), list)

            }
            R.id.llPostNum -> {
                // Tapping the post count collapses the app bar so the list moves up into view.
                mAppBar.setExpanded(false)
            }
            else -> {
            }
        }
    }


    /**
     * Tab ids: 0 is the post grid, 1 is the post list and 2 is the goods list; position holds the
     * selected one.
     */
    private var type0 = 0
    private var type1 = 1
    private var type2 = 2
    private var position = type0
    /**
     * Next page to request for each tab; reset to 1 on pull-down and advanced after each non-empty
     * result.
     */
    private var page = 1
    private var page1 = 1
    private var page2 = 1

    /**
     * Reuses a tab's adapter if it was built before, swapping in the layout manager it needs (3
     * columns for the grid, linear for the others); with no adapter yet it loads page 1, and the
     * result callback builds the adapter.
     */
    private fun setTabSelection(pos: Int) {
        if (pos == type0) {
            if (recyShopAdapter != null) {
                val layoutManager = GridLayoutManager(getContext0(), 3)
                recyclerShop.layoutManager = layoutManager
                recyclerShop.setHasFixedSize(true)
                recyclerShop.isFocusable = false
                recyclerShop.isFocusableInTouchMode = false

                // Views of the previous tab are cleared before the adapter is swapped, and the
                // empty view is hidden even if the reused list is empty.
                recyclerShop.removeAllViews()
                isShowList(true)

                recyclerShop.adapter = recyShopAdapter
            } else {

                loadProdData(true, true)
            }

        } else if (pos == type1) {
            if (recyListAdapter != null) {
                val layoutManager = LinearLayoutManager(getContext0())
                recyclerShop.layoutManager = layoutManager
                recyclerShop.setHasFixedSize(true)
                recyclerShop.isFocusable = false
                recyclerShop.isFocusableInTouchMode = false
                recyclerShop.removeAllViews()
                isShowList(true)
                recyclerShop.adapter = recyListAdapter

            } else {
                loadProdData(true, true)
            }

        } else if (pos == type2) {
            if (recyListAdapter2 != null) {
                val layoutManager = LinearLayoutManager(getContext0())
                recyclerShop.layoutManager = layoutManager
                recyclerShop.setHasFixedSize(true)
                recyclerShop.isFocusable = false
                recyclerShop.isFocusableInTouchMode = false
                recyclerShop.removeAllViews()
                isShowList(true)

                recyclerShop.adapter = recyListAdapter2


            } else {
                loadProdData(true, true)
            }
        }

    }

    /**
     * Sets pullDown before the request so the result callbacks know whether to clear; pull-down
     * also resets the current tab's page to 1 and reloads the header.
     */
    private fun loadProdData(pulldown: Boolean, isFirst: Boolean) {
        pullDown = pulldown
        //商品
        if (pulldown) {
            getUserInfo()
        }
        if (position == type0) {
            if (pulldown) {
                page = 1
            }
            // The grid and list tabs send the same requests (18 items a page); authorList applies
            // the result to whichever of the two is selected on arrival.
            if (isUser) {
                mPresenter?.loadAuthorFollowers(userId, page, 18, isFirst)
            } else {
                mPresenter?.loadAuthorList(authorId, page, 18, isFirst)
            }
        } else if (position == type1) {
            if (pulldown) {
                page1 = 1
            }
            if (isUser) {
                mPresenter?.loadAuthorFollowers(userId, page1, 18, isFirst)
            } else {
                mPresenter?.loadAuthorList(authorId, page1, 18, isFirst)
            }

        } else if (position == type2) {
            if (pulldown) {
                page2 = 1
            }
            // The goods tab always asks by authorId, since it is only shown for authors.
            mPresenter?.loadGoodsList(authorId, page2, isFirst)
        }
    }

    /**
     * Header info comes from the user endpoint in plain-user mode and from the author endpoint
     * otherwise; the result arrives in author.
     */
    private fun getUserInfo() {
        if (isUser) {
            mPresenter?.loadUserInfo(userId)
        } else {

            mPresenter?.loadAuthorInfo(authorId)
        }
    }

    /**
     * Fills the header from the response; a null response gives userId 0, no follow, empty texts
     * and zero counts.
     */
    override fun author(data: ShopUserBean?) {
        userId = data?.userId ?: 0
        hasFollowed = data?.hasFollowed ?: false
        val tags = data?.tags
        val name = data?.name ?: ""
        val url = data?.url ?: ""
        val desc = data?.desc ?: ""
        val newPost = data?.newPost ?: false
        if (url.isEmpty()) {
            tvUrl.visibility = View.GONE
        } else {
            tvUrl.text = url
            tvUrl.visibility = View.VISIBLE
        }
        tvTitle.text = name
        // The ring around the avatar is shown only when the author has a new post.
        imgStroke.visibility = if (newPost) View.VISIBLE else View.INVISIBLE
        GlideUtils.loadImageWithError(getActivity0(), AppConfig.toSafeText(data?.headPic), R.mipmap.icon_head_max, pImgHeader)
        tvPostNum.text = NumberFormatter.formatCount( data?.postNum ?: 0)
        tvFollow.text = NumberFormatter.formatCount(data?.followNum ?: 0)
        tvFan.text = NumberFormatter.formatCount(data?.fansNum ?: 0)
        if (desc.isEmpty()) {
            tvShopContent.visibility = View.GONE
        } else {
            tvShopContent.visibility = View.VISIBLE
            // Tapping a mention or tag in the description resolves it by name through the
            // presenter.
            tvShopContent.backListener = object : KeyWordListener<String> {
                override fun accept(data: String) {


                    toUserOrTagDetail(data)
                }
            }
            tvShopContent.setText(desc)
        }

        tags.isNullOrEmpty()
        // Only tags with a positive id open the tag detail screen.
        stvTags.setTagData(tags, false, false, object : ResultCallback<Tags> {
            override fun callBack(tagId: Int, data: Tags?) {
                if (tagId > 0) {
                    val it = Intent(getContext0(), TagDetailActivity::class.java)
                    it.putExtra("tagId", tagId)
                    startActivity(it)
                }
            }
        })

        // Both follow boxes are synced to the server state; the toolbar button is shown for an
        // unfollowed user only when the bar is already more than half collapsed, matching the
        // offset listener.
        cbBtnFollow.isChecked = hasFollowed
        cbBtnFollowBar.isChecked = hasFollowed
        if (hasFollowed) {
            cbBtnFollowBar.visibility = View.GONE
            cbBtnFollow.text = getString(R.string.has_been_concerned)
        } else {
            if (collapseFraction > 0.5f) {

                cbBtnFollowBar.visibility = View.VISIBLE
            }
            cbBtnFollow.text = getString(R.string.follow_info)
        }


    }

    /**
     * Handles a tap on a mention or tag in a list item: the first character is dropped and the
     * name is resolved against that post's own ats or tags, so no lookup request is needed.
     */
    @Synchronized
    private fun toUserOrTagDetail(data: String, bean: ByAuthorBean) {

        // The length check keeps a lone "@" or "#" from giving an empty name.
        if (data.contains("@") && data.length > 1) {
            val substring = data.substring(1)
            swipe_target.onAtClick(getContext0(), substring, bean.ats)

        } else if (data.contains("#") && data.length > 1) {
            val substring = data.substring(1)

            swipe_target.onTagClick(getContext0(), substring, bean.tags)
        }
    }

    /**
     * Handles a tap in the header description: the first character is dropped and the remaining
     * name is looked up through the presenter, then the first match is opened. Nothing happens on
     * no match or a non-positive id.
     */
    @Synchronized
    private fun toUserOrTagDetail(data: String) {
        if (data.isEmpty()) {
            return
        }
        // For example, "@alice" becomes "alice", and "#food" becomes "food".
        val substring = data.substring(1)
        val list = ArrayList<String>()
        list.add(substring)
        if (data.contains("@")) {

            mPresenter?.queryUsers(list, object : ResultCallback<List<UserInfo>?> {
                override fun callBack(code: Int, data: List<UserInfo>?) {
                    val users = data
                    if (users.isNullOrEmpty()) {
                        return
                    }
                    val toUserId = users!![0].id
                    if (toUserId > 0) {
                        mPresenter?.toUserDetail(toUserId)
                    }
                }
            })

        } else if (data.contains("#")) {
            mPresenter?.queryTags(list, object : ResultCallback<List<Tags>?> {
                override fun callBack(code: Int, data: List<Tags>?) {
                    val users = data
                    if (users.isNullOrEmpty()) {
                        return
                    }
                    val tagId = users!![0].id ?: 0
                    if (tagId > 0) {
                        val it = Intent(getContext0(), TagDetailActivity::class.java)
                        it.putExtra("tagId", tagId)
                        startActivity(it)
                    }
                }
            })

        }
    }


    /**
     * Result of a post page for the grid or list tab. A null list shows the empty view without
     * touching the data, and a result for the goods tab is ignored.
     */
    @Synchronized
    override fun authorList(list: List<ByAuthorBean>?) {
        if (list == null) {
            isShowList(false)
            return
        }

        //图片流
        if (position == type0) {
            if (pullDown) {
                // A pull-down result replaces the grid data; otherwise the page is appended.
                resetDatas()
            }
            if (list.isNotEmpty()) {

                // The page counter advances only on a non-empty page, so an empty page leaves it
                // ready to retry the same page.
                page++
                datasShopUser?.addAll(list)
                isShowList(true)
            } else {
                // An empty page after the first one means the end was reached and only shows a
                // toast; an empty first page shows the empty view.
                if (page > 1) {
                    val msg = getString(R.string.pushmsg_center_no_more_msg)
                    ToastHelper.showMoreToast(msg)
                } else {
                    isShowList(false)
                }
            }

            // The adapter is created on the first non-empty page; later pages only notify it.
            setOrUpdateAdapter()
        } else if (position == type1) {
            if (pullDown) {
                resetData()
            }
            if (list.isNotEmpty()) {

                page1++
                datas2?.addAll(list)
                isShowList(true)
            } else {
                if (page1 > 1) {
                    val msg = getString(R.string.pushmsg_center_no_more_msg)
                    ToastHelper.showMoreToast(msg)
                } else {
                    isShowList(false)
                }
            }
            setOrUpdateAdapter1()
        }
    }

    /**
     * Result of a goods page. It is dropped unless the goods tab is still selected, and a null
     * list changes nothing.
     */
    @Synchronized
    override fun goodsAuthor(list: List<ShopProdBean>?) {
        if (position != type2) {
            return
        }
        if (list == null) {
            return
        }
        if (pullDown) {
            resetProdData()
        }
        if (list.isNotEmpty()) {
            // Same paging rules as the post tabs: advance on a non-empty page, toast at the end,
            // empty view on an empty first page.
            page2++
            prodDatas?.addAll(list)
            isShowList(true)
        } else {
            if (page2 > 1) {
                val msg = getString(R.string.pushmsg_center_no_more_msg)
                ToastHelper.showMoreToast(msg)
            } else {
                isShowList(false)
            }
        }
        setOrUpdateAdapter2()
    }

    /**
     * Switches between the list and the empty view; the list becomes INVISIBLE rather than GONE,
     * so it keeps its layout space.
     */
    private fun isShowList(isShow: Boolean) {
        if (isShow) {
            recyclerShop.visibility = View.VISIBLE
            relEmpty.visibility = View.GONE
        } else {
            recyclerShop.visibility = View.INVISIBLE
            relEmpty.visibility = View.VISIBLE
        }
    }

    //图片流 begin
    var datasShopUser: ArrayList<ByAuthorBean>? = null
    var recyShopAdapter: BaseRecyAdapter<ByAuthorBean>? = null

    /**
     * Creates the grid adapter only once there is data; until then nothing is attached, so an
     * empty first page leaves only the empty view.
     */
    private fun setOrUpdateAdapter() {
        if (recyShopAdapter == null) {
            if (datasShopUser != null && datasShopUser?.isNotEmpty() == true) {
                val dp2 = getDimen_(R.dimen.dp2)
                // Each cell is a third of the screen minus the dp2 dimension, e.g. 1080 px gives
                // 360 px minus dp2.
                val width = (ScreenUtils.getScreenWidth() / 3 - dp2).toInt()

                recyShopAdapter = ShopGridAdapter(this@ShopDetailActivity, width, getContext0(), datasShopUser)

                recyShopAdapter?.setOnViewInItemClickListener(object : BaseRecyAdapter.OnItemChildClickListener {
                    // Only taps on the image view of a cell open the detail.
                    override fun onItemChildClick(v: View, position: Int) {
                        if (datasShopUser != null) {
                            toDetail(position)
                        }
                    }

                }, R.id.imageView)
                val layoutManager = GridLayoutManager(getContext0(), 3)
                recyclerShop.layoutManager = layoutManager
                recyclerShop.setHasFixedSize(true)
                recyclerShop.isFocusable = false
                recyclerShop.isFocusableInTouchMode = false
                recyclerShop.adapter = recyShopAdapter
            }
        } else {


            // A pull-down replaces the whole list, so every item is redrawn; load-more refreshes a
            // range starting at item 0 instead.
            if (pullDown) {
                recyShopAdapter?.notifyDataSetChanged()
            } else {
                val notify = if (datasShopUser == null || datasShopUser?.isEmpty() == true) 0 else datasShopUser!!.size - 1
                recyShopAdapter?.notifyItemRangeChanged(0, notify)
            }
        }

    }

    /**
     * Opens the goods detail when the item has a non-zero goodsId, otherwise the post detail; the
     * list defaults to the grid data, and the list tab passes datas2.
     */
    private fun toDetail(position: Int, list: List<ByAuthorBean>? = datasShopUser) {
        val bean = list?.get(position)
        if (bean != null) {
            val postId = bean.postId
            val goodsId = bean.goodsId
            if (goodsId != null && goodsId != 0) {
                //商品

                val it = Intent(getActivity0(), ProdDetailActivity::class.java)
                it.putExtra("goodsId", goodsId)
                startActivity(it)
            } else {
                //普通帖子

                val it = Intent(getActivity0(), PostDetailActivity::class.java)
                it.putExtra("postId", postId)
                startActivity(it)
            }
        }
    }

    /**
     * Sizes the picture frame to the given width, keeping the picture's height-to-width ratio: an
     * 800 x 600 picture at width 1080 gives height 1080 * 0.75 = 810.
     */
    private fun resetSize(picList: List<HeadPicture>?, position: Int, layoutParams: ViewGroup.LayoutParams, width: Int) {
        try {
            val one = picList?.get(position)
            val widthTemp = one?.width ?: 0
            val heightTemp = picList?.get(position)?.height ?: 0
            var rate = 1f
            // A missing or zero width keeps rate 1, a square; a zero height gives rate 0, and the
            // sizes are then left as they were.
            if (widthTemp > 0) {
                rate = heightTemp.toFloat() / widthTemp
            }
            if (rate > 0) {
                layoutParams.width = width
                layoutParams.height = (width * rate).toInt()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Creates the list on first use and clears it otherwise, so the adapter built on it keeps the
     * same list instance.
     */
    private fun resetDatas() {
        if (datasShopUser == null) {
            datasShopUser = ArrayList()
        } else {
            datasShopUser?.clear()
        }
    }

    //图片流 end

    //列表 begin
    var datas2: ArrayList<ByAuthorBean>? = null
    var recyListAdapter: BaseRecyAdapter<ByAuthorBean>? = null
    /**
     * Post whose comment count sendComment updates after a comment is added.
     */
    var item: ByAuthorBean? = null
    private fun setOrUpdateAdapter1() {
        if (recyListAdapter == null) {
            if (datas2 != null && datas2?.isNotEmpty() == true) {
                val screenWidth = ScreenUtils.getScreenWidth()
                // List-tab adapter. Each item shows a picture pager, author info, vote, collect
                // and comment counts, and text that can be expanded.
                recyListAdapter = object : BaseRecyAdapter<ByAuthorBean>(getContext0(), datas2), ExpandableTextView1.OnExpandListener {
                    private var etvWidth = 0
                    // expand state of the content text, keyed by adapter position
                    private val mPositionsAndStates = SparseIntArray()

                    // Both expand and shrink store the new state under the item position kept in
                    // the view's tag, so reused views can restore it.
                    override fun onExpand(view: ExpandableTextView1) {
                        val tag = view.tag
                        if (tag != null && tag is Int) {
                            mPositionsAndStates.put(tag, view.expandState)
                        }
                    }

                    override fun onShrink(view: ExpandableTextView1) {
                        val tag = view.tag
                        if (tag != null && tag is Int) {
                            mPositionsAndStates.put(tag, view.expandState)
                        }
                    }

                    override fun convert(viewHolder: BaseViewHolder, entity: ByAuthorBean, position: Int) {
                        val updated = entity.updated ?: 0L
                        val picList = entity.picList
                        // The picture frame is first sized to the first picture and then resized
                        // to each page the pager moves to.
                        if (picList != null) {
                            val layoutParams = (viewHolder.getView(2131296432) as FrameLayout).layoutParams
                            resetSize(picList, 0, layoutParams, screenWidth)
                            val size = picList.size
                            val viewPager = viewHolder.getView(R.id.imgPageView) as ImageViewPager
                            val adapter = ProductViewAdapter(context!!, picList)
                            adapter.setOnClickListenter(object : ResultCallback<View> {
                                override fun callBack(code: Int, data: View?) {
                                    toDetail(position, datas2)
                                }
                            })
                            viewPager.adapter = adapter
                            viewPager.toPosition(object : KeyWordListener<Int> {
                                override fun accept(data: Int) {
                                    // The page indicator is 1-based, so pager page 0 shows "1".
                                    viewHolder.setText(R.id.tvPage, (data + 1).toString())
                                    resetSize(picList, data, layoutParams, screenWidth)
                                }
                            })
                            viewHolder.setText(R.id.tvPage, "1")
                            // The total shows at least 1, and the counter row is hidden for one
                            // picture or fewer.
                            viewHolder.setText(R.id.tvAllNum, (if (size == 0) 1 else size).toString())
                            viewHolder.setVisibility(R.id.llPageNum, if (size <= 1) View.GONE else View.VISIBLE)
                        }
                        viewHolder.setText(R.id.tvUserName, entity.userName ?: "")
                        viewHolder.setText(R.id.tvTime, DateFormatter.formatTime(updated))
                        viewHolder.setImage(context, AppConfig.toSafeString(entity.userHeadPic), R.mipmap.icon_head_middle, 2131296662)
                        viewHolder.setText(R.id.cbThumbsUp, (entity.likeCount ?: 0).toString())
                        viewHolder.setText(R.id.cbThumbsDown, (entity.unLikeCount ?: 0).toString())
                        viewHolder.setText(R.id.cbDiscuss, (entity.commentCount ?: 0).toString())
                        val checkLike = viewHolder.getView(R.id.cbThumbsUp) as CheckBox
                        val checkUnLike = viewHolder.getView(R.id.cbThumbsDown) as CheckBox
                        val checkCollect = viewHolder.getView(R.id.cbLike) as CheckBox
                        checkLike.isChecked = entity.liked ?: false
                        checkUnLike.isChecked = entity.unLiked ?: false
                        checkCollect.isChecked = entity.collected ?: false
                        val desc = entity.desc ?: ""
                        val tags = entity.tags
                        val builder = StringBuilder()
                        builder.append(desc)
                        // Tags are added on a new line as "#name " items, e.g. "Hi" with tags a
                        // and b becomes "Hi\n#a #b ".
                        if (!tags.isNullOrEmpty()) {
                            builder.append("\n")
                            if (tags != null) {
                                for (tag in tags) {
                                    builder.append("#")
                                    builder.append(tag.name)
                                    builder.append(" ")
                                }
                            }
                        }
                        val tvContent = viewHolder.getView(R.id.tvContent) as ExpandableTextView1
                        tvContent.tag = position
                        tvContent.setExpandListener(this)
                        // A position with no stored state gives 0 from the SparseIntArray.
                        val state = mPositionsAndStates.get(position)
                        tvContent.setBackListener(object : KeyWordListener<String> {
                            override fun accept(data: String) {
                                // Taps on a mention or tag in the text resolve against this post's
                                // own data.
                                toUserOrTagDetail(data, entity)
                            }
                        })
                        tvContent.updateForRecyclerView(builder, etvWidth, state)
                    }

                    override fun getLayoutViewId(viewType: Int): Int {
                        return R.layout.item_shop_users
                    }
                }
                // Child clicks on collect, like, dislike, comment and share go to
                // ItemClickListener.
                recyListAdapter?.setOnViewInItemClickListener(ItemClickListener(this),
                        R.id.cbLike, R.id.cbThumbsUp, R.id.cbThumbsDown, R.id.cbDiscuss, R.id.llShare)
                val layoutManager = LinearLayoutManager(getContext0())
                recyclerShop.layoutManager = layoutManager
                recyclerShop.setHasFixedSize(true)
                recyclerShop.isFocusable = false
                recyclerShop.isFocusableInTouchMode = false
                recyclerShop.adapter = recyListAdapter
            }
        } else {
            // Every later page or refresh of the list tab redraws the whole list.
            recyListAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Clears datas2 in place so the list adapter keeps the same list.
     */
    private fun resetData() {
        if (datas2 == null) {
            datas2 = ArrayList()
        } else {
            datas2?.clear()

        }
    }

    //    商品list begin
    private fun setOrUpdateAdapter2() {
        // Goods adapter, built on the first non-empty goods page; tapping a row opens the goods
        // detail for its goodsId.
        if (recyListAdapter2 == null) {
            if (prodDatas != null && prodDatas?.isNotEmpty() == true) {

                recyListAdapter2 = object : BaseRecyAdapter<ShopProdBean>(getContext0(), prodDatas) {
                    override fun convert(holder: BaseViewHolder, bean: ShopProdBean, position: Int) {
                        // A missing price is shown as 0 with two decimals.
                        val formatCash = NumberFormatter.formatTwoDecimals(bean.price ?: 0.0)
                        val headPic = AppConfig.toSafeText(bean.headPic)
                        holder.setImage(context, headPic, R.mipmap.header, R.id.imgProd)
                        holder.setText(R.id.tvProdName, bean.title?:"")
                        holder.setText(R.id.tvContent, bean.desc?:"")
                        val setRMB = "" + formatCash
                        holder.setText(R.id.tvPrice, setRMB)
                        val tagData = holder.getView(R.id.flexBoxLayout) as MyFlexboxLayout
                        tagData.setTagData(bean.tags, NoOpIntCallback())
                    }

                    override fun getLayoutViewId(viewType: Int): Int {
                        return R.layout.item_shop_prod
                    }
                }
                recyListAdapter2!!.setOnRecyclerViewItemClickListener(object : BaseRecyAdapter.OnItemClickListener {
                    override fun onItemClick(v: View, position: Int) {
                        if (prodDatas != null) {
                            val bean = prodDatas!![position]
                            val goodsId = bean.goodsId
                            val it = Intent(getActivity0(), ProdDetailActivity::class.java)
                            it.putExtra("goodsId", goodsId)
                            startActivity(it)
                        }
                    }
                })
                val layoutManager = LinearLayoutManager(getContext0())
                recyclerShop.layoutManager = layoutManager
                recyclerShop.setHasFixedSize(true)
                recyclerShop.isFocusable = false
                recyclerShop.isFocusableInTouchMode = false
                recyclerShop.adapter = recyListAdapter2
            }
        } else {
            // Every later goods page or refresh redraws the whole list.
            recyListAdapter2?.notifyDataSetChanged()
        }
    }

    /**
     * Clears prodDatas in place so the goods adapter keeps the same list.
     */
    private fun resetProdData() {
        if (prodDatas == null) {
            prodDatas = ArrayList()
        } else {
            prodDatas?.clear()
        }
    }


    override fun layoutResID(): Int {
        return R.layout.activity_shop_detail
    }

    override fun registerEventBus(): Boolean {
        return true
    }


    /**
     * Opens the comment popup, which is built on the first call and reused later; the avatar is
     * reloaded and the keyboard shown each time.
     */
    private fun discussDialog() {
        if (popupWindowUtil == null) {
            val contentView = LayoutInflater.from(getContext0()).inflate(R.layout.layout_discuss_dialog, llParent, false)
            headPicView = contentView.findViewById(R.id.imgHead)

            etKeyWords = contentView.findViewById(R.id.etKeyWords)
            etKeyWords?.setOnMentionInputListener { text ->
                if (text == "@") {
                    //联想搜索
                    etKeyWords?.replaceText("")

                    val it = Intent(getContext0(), LabelActivity::class.java)
                    startActivityForResult(it, 1)
                }
            }
            UiUtils.setOnDoneListener(etKeyWords, object : KeyWordListener<EditText> {
                // The keyboard's done key closes the popup and the keyboard before sending; the
                // send button sends and leaves the popup open.
                override fun accept(data: EditText) {
                    //发送评论
                    popupWindowUtil?.dismiss()
                    hideSoftKeyboard()
                    sendComment(etKeyWords)
                }
            })



            // The size passed is 0 x 0, and outside taps are allowed.
            popupWindowUtil = PopupBuilder(getContext0())
                    .setSize(0, 0)
                    .setContentView(contentView)
                    .setButtonClickListeners(View.OnClickListener {
                        when (it?.id) {
                            R.id.tvSend -> {
                                sendComment(etKeyWords)
                            }
                        }
                    }, R.id.tvSend)
                    .setAnimationStyle(R.style.main_menu_animstyle)
                    .setOutsideTouchable(true)

        }
        if (headPicView != null) {
            GlideUtils.loadImageWithPlaceholder(getContext0(), mPresenter?.userIcon, R.mipmap.header, headPicView!!)
        }
        showSoftKeyboardAndFocus(etKeyWords, true)
        popupWindowUtil?.showAtLocation(llParent)
    }

    /**
     * Sends the input as a comment on postId with parentId, only after the login check passes.
     */
    private fun sendComment(etKeyWords: EditText?) {
        if (etKeyWords == null)
            return

        if (mPresenter?.isLogin(true) == true) {
            val list = ArrayList<Int>()
            mPresenter?.addComment(postId, mPresenter?.userId, etKeyWords.editableText, parentId, false, 1, 0, list, object : ResultCallback<PostAddComment?> {
                override fun callBack(code: Int, data: PostAddComment?) {
                    val res = data
                    // Code 1 means the comment was added: the input is cleared, parentId reset,
                    // and a positive count from the server is written into item and the list
                    // redrawn.
                    if (code == 1) {
                        etKeyWords.setText("")
                        parentId = 0
                        val num = res?.commentNum ?: 0
                        if (num > 0) {
                            item?.commentCount = num
                            setOrUpdateAdapter1()
                        }
                    }
                }
            })
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only resultCode 2 is handled, whatever the request code; it carries the users picked for
        // mentions.
        if (resultCode == 2) {
            //@某人
            val atUsers = data?.getParcelableArrayListExtra<AtUserBean>("atUser")
            if (atUsers == null || atUsers.isEmpty() || etKeyWords == null)
                return
            // Each picked user with a non-empty name is passed to the input together with "@".
            for (i in 0 until atUsers.size) {
                val bean = atUsers[i]
                val name = bean?.userName ?: ""
                if (name.isNotEmpty()) {
                    etKeyWords?.setText(name,"@")
                }
            }


        }
    }


    //    反馈
    fun feedBack() {
        startActivity(Intent(getContext0(), FeedBackActivity::class.java))
    }

    override fun onResume() {
        super.onResume()



        // needToRefresh is set by eventRefresh; the refresh runs once, on the next resume, by
        // reloading page 1 of the current tab and the header.
        if (needToRefresh > 0) {
            needToRefresh--
            loadProdData(true, true)
        }

    }

    /**
     * A post or user-info change only marks the screen for refresh, so the reload waits until the
     * screen resumes.
     */
    @Subscribe
    fun eventRefresh( info: EventRefresh) {

        if (info.refresh == "refreshPost"|| info.refresh == "refreshUserInfo") {
            Logger.debug("",info.refresh)
            needToRefresh = 1
        }
    }
}
