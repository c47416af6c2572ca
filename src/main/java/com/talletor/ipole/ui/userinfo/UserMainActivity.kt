/*
 * Shows a profile screen with a collapsing header and one RecyclerView that switches between three
 * lists: a three-column grid, an expandable post list and a goods list. initView reads the
 * "authorId" extra to decide whether the screen shows the current user (authorId 0) or another
 * author. initData then calls loadProdData, which asks the presenter for the header data and for
 * the current tab's page. The presenter answers through userHomePage, authorList and goodsAuthor;
 * these append to the tab's list, advance its page counter and build its adapter when the first
 * data arrives. The request and its reply share pullDown, needDialog and position, so each reply
 * is applied according to the tab that is selected when it arrives.
 */
package com.talletor.ipole.ui.userinfo

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Parcelable
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CoordinatorLayout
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
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.Space
import android.widget.TextView

import com.aspsine.swipetoloadlayout.SwipeToLoadLayout
import com.talletor.base.ext.replaceText
import com.talletor.ipole.R
import com.talletor.ipole.adapter.ProductViewAdapter
import com.talletor.ipole.presenter.UserInfoPresenter
import com.talletor.ipole.base.BaseActivity
import com.talletor.ipole.base.BaseRecyAdapter
import com.talletor.ipole.base.BaseViewHolder
import com.talletor.ipole.bean.AtUserBean
import com.talletor.ipole.bean.ByAuthorBean
import com.talletor.ipole.bean.EventRefresh
import com.talletor.ipole.bean.HeadPicture
import com.talletor.ipole.bean.PostAddComment
import com.talletor.ipole.bean.ShopProdBean
import com.talletor.ipole.bean.Tags
import com.talletor.ipole.bean.UserInfo
import com.talletor.ipole.bean.UserInfoBean
import com.talletor.ipole.global.AppConfig
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.listener.ResultCallback
import com.talletor.ipole.ui.post.PostDetailActivity
import com.talletor.ipole.ui.product.ProdDetailActivity
import com.talletor.ipole.ui.set.FeedBackActivity
import com.talletor.ipole.ui.set.SetOptionsActivity
import com.talletor.ipole.ui.shop.FanActivity
import com.talletor.ipole.ui.shop.FollowActivity
import com.talletor.ipole.ui.tags.LabelActivity
import com.talletor.ipole.ui.tags.TagDetailActivity
import com.talletor.ipole.ui.userinfo.view.UserProfileView
import com.talletor.ipole.utils.DateFormatter
import com.talletor.ipole.utils.GlideUtils
import com.talletor.ipole.utils.Logger
import com.talletor.ipole.utils.NumberFormatter
import com.talletor.ipole.utils.PopupBuilder
import com.talletor.ipole.utils.ScreenUtils
import com.talletor.ipole.utils.ToastHelper
import com.talletor.ipole.utils.UiUtils
import com.talletor.ipole.widget.FlexboxLayoutShowTag
import com.talletor.ipole.widget.ImageViewPager
import com.talletor.ipole.widget.MyEmojiAppEditText
import com.talletor.ipole.widget.MyEmojiAppTextView
import com.talletor.ipole.widget.MyFlexboxLayout
import com.talletor.ipole.widget.PrettyImageView
import com.talletor.ipole.widget.expandtextview.ExpandableTextView1
import com.talletor.ipole.widget.ext.onAtClick
import com.talletor.ipole.widget.ext.onTagClick
import com.talletor.ipole.widget.mention.MentionInputListener
import com.talletor.ipole.widget.picker.ImagePicker
import com.talletor.ipole.widget.picker.bean.ImageItem
import com.talletor.ipole.widget.picker.ui.ImageGridActivity
import com.talletor.ipole.widget.picker.view.CropImageView

import de.hdodenhof.circleimageview.CircleImageView

import java.io.Serializable

import kotlin.math.abs

import org.greenrobot.eventbus.Subscribe

/**
 * Serves as the UserProfileView the presenter reports back to and as the click listener for the
 * header buttons. The AppBarLayout offset listener and the RecyclerView scroll listener together
 * decide when the SwipeToLoadLayout allows pull-to-refresh and load-more.
 */
@SuppressLint("SetTextI18n")
class UserMainActivity : BaseActivity<UserProfileView, UserInfoPresenter>(), UserProfileView,
    View.OnClickListener {

    /**
     * Comes from the "authorId" intent extra, or 0 when it is absent. It is passed to
     * loadAuthorList and loadGoodsList, and 0 marks the screen as the current user's own profile.
     */
    private var authorId = 0
    /**
     * Is true only when authorId is 0. It makes loadProdData call loadAuthorWorks with userId
     * instead of loadAuthorList with authorId.
     */
    private var isUser = false
    /**
     * Holds the change in the app bar offset since the previous callback. For example, going from
     * -120 to -80 stores 40. A positive value keeps load-more disabled when the list reaches the
     * bottom.
     */
    private var verticalDown: Int = 0
    /**
     * Holds the last app bar offset reported. The scroll listener re-enables refresh at the list
     * top only when this is at least 0, meaning the bar is fully expanded.
     */
    private var verticalOffset0: Int = 0
    /**
     * Stays null until the first non-empty type1 page arrives. setTabSelection reattaches it
     * instead of reloading once it exists. recyShopAdapter below plays the same role for the type0
     * grid.
     */
    var recyListAdapter: BaseRecyAdapter<ByAuthorBean>? = null
    var recyShopAdapter: BaseRecyAdapter<ByAuthorBean>? = null
    /**
     * Is the goods adapter for the type2 tab, created lazily by setOrUpdateAdapter2.
     */
    private var recyListAdapter2: BaseRecyAdapter<ShopProdBean>? = null
    /**
     * Holds the tab indexes for the radio buttons imgDetail1, imgDetail2 and imgDetail3, in that
     * order.
     */
    private val type0 = 0
    private val type1 = 1
    private val type2 = 2
    /**
     * Holds the selected tab. loadProdData reads it to pick the request, and authorList and
     * goodsAuthor read it to pick which list a reply goes into.
     */
    private var position = type0
    /**
     * Is the backing list for the type1 post adapter. Once created, it is cleared in place on
     * refresh rather than replaced. datasShopUser (type0) and prodDatas (type2) follow the same
     * rule.
     */
    var datas2: ArrayList<ByAuthorBean>? = null
    var datasShopUser: ArrayList<ByAuthorBean>? = null
    private var prodDatas: ArrayList<ShopProdBean>? = null
    /**
     * Remembers whether the last request was a pull-down, which tells a reply whether to clear the
     * list before appending. needDialog below records whether that request asked the presenter for
     * a dialog.
     */
    private var pullDown = false
    private var needDialog = false
    /**
     * Holds the next page to request for each tab (page for type0, page1 for type1, page2 for
     * type2). A pull-down sets it back to 1, and it rises only when a non-empty page arrives.
     */
    private var page = 1
    private var page1 = 1
    private var page2 = 1
    /**
     * Is sent by sendComment together with parentId. parentId goes back to 0 after each successful
     * comment.
     */
    private var postId: Int? = 0
    private var parentId = 0
    private var goodsId: Int? = 0
    /**
     * The comment input and the avatar view below both belong to the popup that discussDialog
     * inflates once and then reuses.
     */
    private var etKeyWords: MyEmojiAppEditText? = null
    private var popupWindowUtil: PopupBuilder? = null
    private var headPicView: PrettyImageView? = null
    /**
     * Is the row whose commentCount sendComment overwrites after a comment succeeds.
     */
    var item: ByAuthorBean? = null
    private var headPic = ""
    /**
     * The JvmName annotation exposes the getter to Java as mainUserId. The value starts from the
     * presenter's userId and is replaced by the loaded user's id in userHomePage. It is sent as
     * the extra for the follow and fan screens.
     */
    @get:JvmName("mainUserId") var userId = 0
    /**
     * Holds the latest header data. The edit-profile button does nothing until this is set.
     */
    private var userInfo: UserInfoBean? = null
    private var fanNum = 0

    override fun layoutResID(): Int {
        return R.layout.activity_user_main
    }

    override fun registerEventBus(): Boolean {
        return true
    }

    override fun loadPresenter(): UserInfoPresenter {
        return UserInfoPresenter()
    }

    /**
     * Hides the URL, description and empty-state views until data decides their visibility, and
     * resets the selected tab to type0.
     */
    override fun initView() {
        findViewById<LinearLayout>(R.id.relEmpty).visibility = View.GONE
        findViewById<TextView>(R.id.tvUrl).visibility = View.GONE
        findViewById<MyEmojiAppTextView>(R.id.tvShopContent).visibility = View.GONE
        position = type0
        val intent = intent
        authorId = intent?.getIntExtra("authorId", 0) ?: 0
        // This id is only a starting value. userHomePage overwrites it once the header data loads.
        userId = mPresenter?.userId ?: 0
        Logger.error("authorId", "$authorId")
        // On the user's own profile, the third tab and its spacer are hidden, so type2 cannot be
        // selected there.
        if (authorId == 0) {
            isUser = true
            findViewById<RadioButton>(R.id.imgDetail3).visibility = View.GONE
            findViewById<Space>(R.id.sPaceProd).visibility = View.GONE
        } else {
            isUser = false
            findViewById<RadioButton>(R.id.imgDetail3).visibility = View.VISIBLE
            findViewById<Space>(R.id.sPaceProd).visibility = View.VISIBLE
        }
    }

    /**
     * The first load is a pull-down with a dialog, so it requests both the header and page 1 of
     * the type0 tab.
     */
    override fun initData() {
        loadProdData(true, true)
    }

    override fun initListener() {
        findViewById<TextView>(R.id.tvBack).setOnClickListener(this)
        findViewById<TextView>(R.id.tvRight).setOnClickListener(this)
        findViewById<CheckBox>(R.id.cbEditProfile).setOnClickListener(this)
        findViewById<ImageView>(R.id.imgFootprint).setOnClickListener(this)
        findViewById<ImageView>(R.id.imgCollect).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relHeader).setOnClickListener(this)

        // A refresh reloads page 1 without a dialog. A load-more request fetches the next page of
        // the current tab.
        findViewById<SwipeToLoadLayout>(R.id.refreshLayout).setOnRefreshListener { loadProdData(true, false) }
        findViewById<SwipeToLoadLayout>(R.id.refreshLayout).setOnLoadMoreListener { loadProdData(false, false) }
        // When scrolling stops at the bottom, load-more is turned on only if the app bar was not
        // last moving by a positive verticalDown. Stopping anywhere else turns load-more off.
        // isScrolling becomes 1 at the bottom and 0 at the top.
        findViewById<RecyclerView>(R.id.recyclerShop).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (UiUtils.isScrolledToBottom(recyclerView)) {
                        if (findViewById<SwipeToLoadLayout>(R.id.refreshLayout) != null) {
                            isScrolling = 1
                            if (verticalDown > 0) {
                                findViewById<SwipeToLoadLayout>(R.id.refreshLayout).isLoadingMore = false
                                findViewById<SwipeToLoadLayout>(R.id.refreshLayout).setLoadMoreEnabled(false)
                            } else {
                                findViewById<SwipeToLoadLayout>(R.id.refreshLayout).setLoadMoreEnabled(true)
                                findViewById<SwipeToLoadLayout>(R.id.refreshLayout).isLoadingMore = true
                            }
                        }
                    } else {
                        findViewById<SwipeToLoadLayout>(R.id.refreshLayout).isLoadingMore = false
                        findViewById<SwipeToLoadLayout>(R.id.refreshLayout).setLoadMoreEnabled(false)
                    }
                }
                // canScrollVertically(-1) returns false only when the list is at its top. Refresh
                // is then allowed only if the bar is fully expanded, and it is disabled anywhere
                // below the top.
                val ifTop = !recyclerView.canScrollVertically(-1)
                if (ifTop) {
                    isScrolling = 0
                    findViewById<SwipeToLoadLayout>(R.id.refreshLayout).setRefreshEnabled(verticalOffset0 >= 0)
                } else {
                    findViewById<SwipeToLoadLayout>(R.id.refreshLayout).setRefreshEnabled(false)
                }
            }
        })

        findViewById<AppBarLayout>(R.id.mAppBar).addOnOffsetChangedListener { appBarLayout, verticalOffset ->
            if (verticalOffset != verticalDown) {
                verticalDown = verticalOffset - verticalOffset0
                verticalOffset0 = verticalOffset
            }
            // An offset of 0 means the bar is fully expanded. Refresh is re-enabled only if the
            // list is not marked as scrolled to the bottom, and load-more is always off while the
            // bar is expanded.
            if (verticalOffset >= 0) {
                if (isScrolling == 0) {
                    findViewById<SwipeToLoadLayout>(R.id.refreshLayout).setRefreshEnabled(true)
                }
                findViewById<SwipeToLoadLayout>(R.id.refreshLayout).isLoadingMore = false
                findViewById<SwipeToLoadLayout>(R.id.refreshLayout).setLoadMoreEnabled(false)
            } else {
                findViewById<SwipeToLoadLayout>(R.id.refreshLayout).setRefreshEnabled(false)
            }
            // Computes the collapsed fraction of the bar. For example, a scroll range of 400 with
            // an offset of -100 gives 0.25, so the header views get alpha 1 - 0.5 = 0.5. Above
            // 0.65 they are set fully transparent.
            val vFloat = abs(verticalOffset) / (appBarLayout.totalScrollRange * 1.0f)
            Logger.error("bar", vFloat.toString())
            if (vFloat > 0.65) {
                findViewById<RelativeLayout>(R.id.relHeader).alpha = 0f
                findViewById<LinearLayout>(R.id.llUpdate).alpha = 0f
                findViewById<LinearLayout>(R.id.llHeadTop).alpha = 0f
                findViewById<MyEmojiAppTextView>(R.id.tvShopContent).alpha = 0f
            } else {
                findViewById<RelativeLayout>(R.id.relHeader).alpha = 1f - vFloat * 2f
                findViewById<LinearLayout>(R.id.llUpdate).alpha = 1f - vFloat * 2f
                findViewById<LinearLayout>(R.id.llHeadTop).alpha = 1f - vFloat * 2f
                findViewById<MyEmojiAppTextView>(R.id.tvShopContent).alpha = 1f - vFloat * 2f
            }
        }
        findViewById<LinearLayout>(R.id.llFollow).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relFan).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llPostNum).setOnClickListener(this)
        // Maps the checked radio button to a tab index. setTabSelection then either reattaches
        // that tab's adapter or loads its first page.
        findViewById<RadioGroup>(R.id.rgBtn).setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.imgDetail1 -> position = type0
                R.id.imgDetail2 -> position = type1
                R.id.imgDetail3 -> position = type2
            }
            setTabSelection(position)
        }
    }

    /**
     * Stops both spinners and disables both gestures after a request ends. The scroll and offset
     * listeners turn the gestures back on later.
     */
    override fun requestFinish() {
        findViewById<SwipeToLoadLayout>(R.id.refreshLayout)?.isRefreshing = false
        findViewById<SwipeToLoadLayout>(R.id.refreshLayout)?.isLoadingMore = false
        findViewById<SwipeToLoadLayout>(R.id.refreshLayout).setRefreshEnabled(false)
        findViewById<SwipeToLoadLayout>(R.id.refreshLayout).setLoadMoreEnabled(false)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvBack -> {
                finish()
            }
            // Opens the image picker for one gallery image without the camera, with a circular
            // 800x800 crop. The result comes back with request code 100 and is handled in the
            // resultCode 1004 branch of onActivityResult.
            R.id.relHeader -> {
                val imagePicker = ImagePicker.getInstance()
                imagePicker.isShowCamera = false
                imagePicker.isMultiMode = false
                imagePicker.style = CropImageView.Style.CIRCLE
                imagePicker.isCrop = true
                imagePicker.focusWidth = 800
                imagePicker.focusHeight = 800
                imagePicker.outPutX = 800
                imagePicker.outPutY = 800
                startActivityForResult(Intent(getContext0(), ImageGridActivity::class.java), 100)
            }
            R.id.tvRight -> {
                startActivity(Intent(getContext0(), SetOptionsActivity::class.java))
            }
            R.id.llFollow -> {
                val intent1 = Intent(getActivity0(), FollowActivity::class.java)
                intent1.putExtra("userId", userId)
                startActivity(intent1)
            }
            // Hides the new-fan badge and hands the current fanNum to cacheFanCount before opening
            // the fan list for this user.
            R.id.relFan -> {
                findViewById<TextView>(R.id.tvNewFan).visibility = View.GONE
                mPresenter?.cacheFanCount(fanNum)
                val intentFan = Intent(getActivity0(), FanActivity::class.java)
                intentFan.putExtra("targetId", userId)
                intentFan.putExtra("targetType", "user")
                startActivity(intentFan)
            }
            // Collapses the app bar so the list below gets the whole screen.
            R.id.llPostNum -> {//我的帖子
                findViewById<AppBarLayout>(R.id.mAppBar).setExpanded(false)
            }
            R.id.imgFootprint -> {
                startActivity(Intent(getContext0(), FootPrintActivity::class.java))
            }
            R.id.imgCollect -> {
                startActivity(Intent(getContext0(), CollectActivity::class.java))
            }
            // Opens the edit screen only after userHomePage has stored userInfo. The bean is sent
            // as a Parcelable extra.
            R.id.cbEditProfile -> {
                if (userInfo != null) {
                    val intent11 = Intent(getActivity0(), UserUpdateActivity::class.java)
                    intent11.putExtra("userInfo", (userInfo as Parcelable))
                    startActivity(intent11)
                }
            }
        }
    }

    /**
     * If the tab's adapter already exists, it is reattached with the right layout manager: a
     * 3-column grid for type0 and a vertical list for the other tabs. removeAllViews clears the
     * old tab's rows first. If the adapter is missing, the first page is loaded with a dialog, and
     * the reply builds the adapter.
     */
    @SuppressLint("PrivateResource")
    private fun setTabSelection(index: Int) {
        if (index == type0) {
            if (recyShopAdapter != null) {
                val gridLayoutManager = GridLayoutManager(getContext0(), 3)
                findViewById<RecyclerView>(R.id.recyclerShop).layoutManager = gridLayoutManager
                findViewById<RecyclerView>(R.id.recyclerShop).setHasFixedSize(true)
                findViewById<RecyclerView>(R.id.recyclerShop).isFocusable = false
                findViewById<RecyclerView>(R.id.recyclerShop).isFocusableInTouchMode = false
                findViewById<RecyclerView>(R.id.recyclerShop).removeAllViews()
                findViewById<RecyclerView>(R.id.recyclerShop).adapter = recyShopAdapter
            } else {
                loadProdData(true, true)
            }
        } else if (index == type1) {
            if (recyListAdapter != null) {
                val linearLayoutManager = LinearLayoutManager(getContext0())
                findViewById<RecyclerView>(R.id.recyclerShop).layoutManager = linearLayoutManager
                findViewById<RecyclerView>(R.id.recyclerShop).setHasFixedSize(true)
                findViewById<RecyclerView>(R.id.recyclerShop).isFocusable = false
                findViewById<RecyclerView>(R.id.recyclerShop).isFocusableInTouchMode = false
                findViewById<RecyclerView>(R.id.recyclerShop).removeAllViews()
                findViewById<RecyclerView>(R.id.recyclerShop).adapter = recyListAdapter
            } else {
                loadProdData(true, true)
            }
        } else if (index == type2) {
            if (recyListAdapter2 != null) {
                val linearLayoutManager = LinearLayoutManager(getContext0())
                findViewById<RecyclerView>(R.id.recyclerShop).layoutManager = linearLayoutManager
                findViewById<RecyclerView>(R.id.recyclerShop).setHasFixedSize(true)
                findViewById<RecyclerView>(R.id.recyclerShop).isFocusable = false
                findViewById<RecyclerView>(R.id.recyclerShop).isFocusableInTouchMode = false
                findViewById<RecyclerView>(R.id.recyclerShop).removeAllViews()
                findViewById<RecyclerView>(R.id.recyclerShop).adapter = recyListAdapter2
            } else {
                loadProdData(true, true)
            }
        }
    }

    /**
     * Stores the request mode for the reply handlers. A pull-down also refreshes the header and
     * resets the tab's page counter to 1. Tabs type0 and type1 call the same presenter methods
     * with 18 items per page but keep separate counters. Tab type2 always uses authorId, since
     * that tab is hidden on the user's own profile.
     */
    private fun loadProdData(pullDown: Boolean, needDialog: Boolean) {
        this.pullDown = pullDown
        this.needDialog = needDialog
        if (pullDown) {
            getUserInfo()
        }
        if (position == type0) {
            if (pullDown) {
                page = 1
            }
            if (isUser) {
                mPresenter?.loadAuthorWorks(userId, page, 18, needDialog)
            } else {
                mPresenter?.loadAuthorList(authorId, page, 18, needDialog)
            }
        } else if (position == type1) {
            if (pullDown) {
                page1 = 1
            }
            if (isUser) {
                mPresenter?.loadAuthorWorks(userId, page1, 18, needDialog)
            } else {
                mPresenter?.loadAuthorList(authorId, page1, 18, needDialog)
            }
        } else if (position == type2) {
            if (pullDown) {
                page2 = 1
            }
            mPresenter?.loadGoodsList(authorId, page2, needDialog)
        }
    }

    private fun getUserInfo() {
        mPresenter?.loadHomePage()
    }

    /**
     * Ignores a null reply. Otherwise it fills the header and replaces userId with the loaded
     * user's id, or 0 when the user is missing.
     */
    override fun userHomePage(userInfo: UserInfoBean?) {
        if (userInfo == null) return
        this@UserMainActivity.userInfo = userInfo
        userId = userInfo.user?.id ?: 0
        val tags = userInfo.tags
        val title = userInfo.user?.name
        val urlInf = userInfo.user?.url ?: ""
        val desc = userInfo.user?.description ?: ""
        fanNum = userInfo.fansNum ?: 0

        // The presenter compares the fan count and reports whether to show the badge. This
        // callback only ever shows the badge. Hiding it happens in the fan click handler.
        mPresenter?.checkFanCount(fanNum, object : KeyWordListener<Boolean> {
            override fun accept(data: Boolean) {
                showNewFan(data)
            }

            fun showNewFan(showNewFan: Boolean) {
                if (showNewFan) {
                    findViewById<TextView>(R.id.tvNewFan).visibility = View.VISIBLE
                }
            }
        })
        // The URL line is hidden when the URL is null or empty.
        if (urlInf.isEmpty()) {
            findViewById<TextView>(R.id.tvUrl).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tvUrl).text = urlInf
            findViewById<TextView>(R.id.tvUrl).visibility = View.VISIBLE
        }
        findViewById<TextView>(R.id.tvTitle).text = title
        // Loads the avatar through Glide, with icon_head_max shown if loading fails.
        GlideUtils.loadImageWithError(
            getActivity0(),
            AppConfig.toSafeText(userInfo.user?.headPic),
            R.mipmap.icon_head_max,
            findViewById<CircleImageView>(R.id.pImgHeader)
        )
        // Counts that are null are shown as 0 before formatting.
        findViewById<TextView>(R.id.tvPostNum).text = NumberFormatter.formatCount(userInfo.postNum ?: 0)
        findViewById<TextView>(R.id.tvFollow).text = NumberFormatter.formatCount(userInfo.iFollows ?: 0)
        findViewById<TextView>(R.id.tvFan).text = NumberFormatter.formatCount(fanNum)
        // The description is shown only when it is non-empty. Tapping a token in it passes the
        // token text to the one-argument toUserOrTagDetail, and empty tokens are dropped first.
        if (desc.isEmpty()) {
            findViewById<MyEmojiAppTextView>(R.id.tvShopContent).visibility = View.GONE
        } else {
            findViewById<MyEmojiAppTextView>(R.id.tvShopContent).visibility = View.VISIBLE
            findViewById<MyEmojiAppTextView>(R.id.tvShopContent).setBackListener(object : KeyWordListener<String> {
                override fun accept(data: String) {
                    if (data.isNotEmpty()) {
                        toUserOrTagDetail(data)
                    }
                }
            })
            findViewById<MyEmojiAppTextView>(R.id.tvShopContent).text = desc
        }

        // For a tapped tag, the callback's status carries the tag id. Only a positive id opens
        // TagDetailActivity.
        findViewById<FlexboxLayoutShowTag>(R.id.stvTags).setTagData(tags, false, false, object :
            ResultCallback<Tags> {
            override fun callBack(status: Int, data: Tags?) {
                if (status > 0) {
                    val intent0 = Intent(getContext0(), TagDetailActivity::class.java)
                    intent0.putExtra("tagId", status)
                    startActivity(intent0)
                }
            }
        })
    }

    @Synchronized
    private fun toUserOrTagDetail(name: String, item: ByAuthorBean) {
        if (name.contains("@") && name.length > 1) {
            val userName = name.substring(1)
            findViewById<CoordinatorLayout>(R.id.swipe_target).onAtClick(
                getContext0(),
                userName,
                item.ats
            )
        } else if (name.contains("#") && name.length > 1) {
            val tagName = name.substring(1)
            val tagList = item.tags
            findViewById<CoordinatorLayout>(R.id.swipe_target).onTagClick(
                getContext0(),
                tagName, tagList
            )
        }
    }

    /**
     * Callers must pass a non-empty string, since substring(1) runs before any check. The
     * presenter looks the name up, and only the first match with a positive id opens the user or
     * tag screen. A null or empty result does nothing.
     */
    @Synchronized
    private fun toUserOrTagDetail(name: String) {
        val userName = name.substring(1)
        val list = ArrayList<String>()
        list.add(userName)
        if (name.contains("@")) {
            mPresenter?.queryUserInfos(list, object : ResultCallback<List<UserInfo>?> {
                override fun callBack(status: Int, data: List<UserInfo>?) {
                    if (data == null || data.isEmpty()) {
                        return
                    }
                    val userId = data[0].id
                    if (userId > 0) {
                        mPresenter?.toUserDetail(userId)
                    }
                }
            })
        } else if (name.contains("#")) {
            mPresenter?.queryTags(list, object : ResultCallback<List<Tags>?> {
                override fun callBack(status: Int, data: List<Tags>?) {
                    if (data == null || data.isEmpty()) {
                        return
                    }
                    val tags = data[0]
                    val tagId = tags.id ?: 0
                    if (tagId > 0) {
                        val intent0 = Intent(getContext0(), TagDetailActivity::class.java)
                        intent0.putExtra("tagId", tagId)
                        startActivity(intent0)
                    }
                }
            })
        }
    }

    /**
     * A null reply shows the empty state and leaves the lists and page counters as they were.
     * Otherwise the reply goes to the type0 or type1 list, depending on the tab selected now. A
     * reply that arrives while type2 is selected is dropped.
     */
    @Synchronized
    override fun authorList(data: List<ByAuthorBean>?) {
        if (data == null) {
            isShowList(false)
            return
        }
        if (position == type0) {
            if (pullDown) {
                resetDatas()
            }
            // For example, page 1 returning 18 items moves page to 2. If the next load-more comes
            // back empty while page is 2, a toast appears and the list stays. An empty page 1
            // shows the empty state instead.
            if (data.isNotEmpty()) {//请求成功 有数据
                page++//有数据，则页号++
                isShowList(true)
                // The list exists only after a pull-down has reset it. The first load of every tab
                // is a pull-down.
                datasShopUser?.addAll(data)
            } else {
                if (page > 1) {
                    ToastHelper.showMoreToast(getString(R.string.pushmsg_center_no_more_msg))
                } else {
                    isShowList(false)
                }
            }
            setOrUpdateAdapter()
        } else if (position == type1) {
            if (pullDown) {
                resetData()
            }
            if (data.isNotEmpty()) {//请求成功 有数据
                page1++//有数据，则页号++
                isShowList(true)
                datas2?.addAll(data)
            } else {
                if (page1 > 1) {
                    ToastHelper.showMoreToast(getString(R.string.pushmsg_center_no_more_msg))
                } else {
                    isShowList(false)
                }
            }
            setOrUpdateAdapter1()
        }
    }

    /**
     * Goods replies are used only while type2 is selected. Otherwise they are discarded, even when
     * null.
     */
    @Synchronized
    override fun goodsAuthor(data: List<ShopProdBean>?) {
        if (position == type2) {
            if (data == null) {
                isShowList(false)
                return
            }
            if (pullDown) {
                resetProdData()
            }
            if (data.isNotEmpty()) {//请求成功 有数据
                page2++//有数据，则页号++
                isShowList(true)
                prodDatas?.addAll(data)
            } else {
                if (page2 > 1) {
                    ToastHelper.showMoreToast(getString(R.string.pushmsg_center_no_more_msg))
                } else {
                    isShowList(false)
                }
            }
            setOrUpdateAdapter2()
        }
    }

    /**
     * Shows exactly one of the RecyclerView and the empty-state layout.
     */
    private fun isShowList(show: Boolean) {
        if (show) {
            findViewById<RecyclerView>(R.id.recyclerShop).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.relEmpty).visibility = View.GONE
        } else {
            findViewById<RecyclerView>(R.id.recyclerShop).visibility = View.GONE
            findViewById<LinearLayout>(R.id.relEmpty).visibility = View.VISIBLE
        }
    }

    /**
     * The first non-empty type0 data builds the grid adapter with a cell width of a third of the
     * screen minus dp2. For example, a 1080px screen with dp2 at 4px gives 356. If the first page
     * is empty, the adapter stays null.
     */
    @SuppressLint("PrivateResource")
    private fun setOrUpdateAdapter() {
        if (recyShopAdapter == null) {
            if (datasShopUser != null && datasShopUser!!.isNotEmpty()) {
                val padding = getDimen_(R.dimen.dp2)
                val width = (ScreenUtils.getScreenWidth() / 3 - padding).toInt()
                recyShopAdapter = GridAdapter(this, width, getContext0(), datasShopUser)
                // Taps on a cell's imageView open the post or product behind that grid position.
                recyShopAdapter?.setOnViewInItemClickListener(object : BaseRecyAdapter.OnItemChildClickListener {
                    override fun onItemChildClick(view: View, position: Int) {
                        if (datasShopUser == null) {
                            return
                        }
                        toDetail(position)
                    }
                }, R.id.imageView)
                val gridLayoutManager = GridLayoutManager(getContext0(), 3)
                findViewById<RecyclerView>(R.id.recyclerShop).layoutManager = gridLayoutManager
                findViewById<RecyclerView>(R.id.recyclerShop).setHasFixedSize(true)
                findViewById<RecyclerView>(R.id.recyclerShop).isFocusable = false
                findViewById<RecyclerView>(R.id.recyclerShop).isFocusableInTouchMode = false
                findViewById<RecyclerView>(R.id.recyclerShop).adapter = recyShopAdapter
            }
        } else {
            // A pull-down redraws everything. A load-more calls notifyItemRangeChanged from index
            // 0 with a count one less than the list size and a payload of -1. For example, 36
            // items give a count of 35.
            if (pullDown) {
                recyShopAdapter?.notifyDataSetChanged()
            } else {
                val end = if (datasShopUser == null || datasShopUser!!.isEmpty()) 0 else datasShopUser!!.size - 1
                recyShopAdapter?.notifyItemRangeChanged(0, end, -1)
            }
        }
    }

    /**
     * Defaults to the grid's list. The post list passes datas2 instead. A goodsId of null or 0
     * opens the post detail screen with postId, and any other goodsId opens the product detail
     * screen.
     */
    private fun toDetail(position: Int, list: List<ByAuthorBean>? = datasShopUser) {
        val item = list?.get(position) ?: return

        val postId = item.postId
        val goodsId = item.goodsId
        if (goodsId == null || goodsId == 0) { //帖子
            val intent = Intent(getActivity0(), PostDetailActivity::class.java)
            intent.putExtra("postId", postId as Serializable?)
            startActivity(intent)
        } else {//产品
            val intent = Intent(getActivity0(), ProdDetailActivity::class.java)
            intent.putExtra("goodsId", goodsId)
            startActivity(intent)
        }
    }

    /**
     * Sets the view to the given width and a height scaled by that picture's height-to-width
     * ratio. For example, a width of 1080 with an 800x600 picture gives a height of 810. An
     * unknown picture width keeps the ratio at 1, so the view is square. A height of 0 gives a
     * ratio of 0, and the params are left unchanged. Any exception, such as an index out of range,
     * is caught and printed.
     */
    private fun resetSize(
        picList: List<HeadPicture>?,
        index: Int,
        params: ViewGroup.LayoutParams,
        width: Int
    ) {
        try {
            var proportion = 1F
            val dWidth = picList?.get(index)?.width ?: 0
            val dHeight =
                picList?.get(index)?.height ?: 0
            if (dWidth > 0) proportion = (dHeight * 1f) / dWidth
            if (proportion > 0) {
                params.width = width
                params.height = (width * proportion).toInt()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Creates the grid list on first use and clears it in place after that.
     */
    private fun resetDatas() {
        if (datasShopUser == null) datasShopUser = ArrayList()
        else datasShopUser?.clear()
    }

    /**
     * Builds the post list adapter from the first non-empty datas2. Every later call just calls
     * notifyDataSetChanged. sendComment also calls this to redraw the updated comment count.
     */
    @SuppressLint("PrivateResource", "RestrictedApi")
    private fun setOrUpdateAdapter1() {
        if (recyListAdapter == null) {
            if (datas2 != null && datas2!!.isNotEmpty()) {
                val width = ScreenUtils.getScreenWidth()
                recyListAdapter =
                    object : BaseRecyAdapter<ByAuthorBean>(getContext0(), datas2),
                        ExpandableTextView1.OnExpandListener {

                        // Keys each row's expand state by adapter position. SparseIntArray returns
                        // 0 for a position that was never stored.
                        private val mPositionsAndStates: SparseIntArray = SparseIntArray()
                        private var etvWidth: Int = 0

                        override fun convert(
                            holder: BaseViewHolder,
                            item: ByAuthorBean,
                            position: Int
                        ) {
                            // Uses the updated timestamp for the relative time label, or 0 when it
                            // is missing.
                            val updateStr = item.updated
                            val created = updateStr ?: 0L
                            val shopUser = item.picList
                            // The image pager is set up only when picList is non-null. The frame
                            // is first sized to image 0. Each page change then resizes the frame
                            // to that image and updates the 1-based page counter.
                            if (shopUser != null) {
                                val params =
                                    holder.getView<FrameLayout>(R.id.frameLayout).layoutParams
                                resetSize(shopUser, 0, params, width)
                                val size = shopUser.size
                                val imgViewPager = holder.getView<ImageViewPager>(R.id.imgPageView)
                                val pagerAdapter = ProductViewAdapter(context!!, shopUser)
                                pagerAdapter.setOnClickListenter(object : ResultCallback<View> {
                                    override fun callBack(status: Int, data: View?) {
                                        // Tapping any page of the pager opens the detail screen
                                        // for this row's position in datas2.
                                        toDetail(position, datas2)
                                    }
                                })
                                imgViewPager.adapter = pagerAdapter
                                imgViewPager.toPosition(object : KeyWordListener<Int> {
                                    override fun accept(data: Int) {
                                        holder.setText(R.id.tvPage, "${data + 1}")
                                        resetSize(shopUser, data, params, width)
                                    }
                                })
                                // The counter starts at "1". The total shows 1 when the list is
                                // empty, so it never reads 0.
                                holder.setText(R.id.tvPage, "1")
                                holder.setText(
                                    R.id.tvAllNum, "${if (size == 0) {
                                        1
                                    } else {
                                        size
                                    }}"
                                )
                            }
                            val userName = item.userName
                            holder.setText(R.id.tvUserName, userName ?: "")
                            holder.setText(
                                R.id.tvTime,
                                DateFormatter.formatRelativeTime(created)
                            )
                            holder.setImage(
                                context,
                                AppConfig.toSafeString(item.userHeadPic),
                                R.mipmap.icon_head_middle,
                                R.id.ivHeadPortrait
                            )
                            holder.setText(R.id.cbThumbsUp, "${item.likeCount ?: 0}")
                            holder.setText(R.id.cbThumbsDown, "${item.unLikeCount ?: 0}")
                            holder.setText(R.id.cbDiscuss, "${item.commentCount ?: 0}")
                            val thumbsUp =
                                holder.getView<CheckBox>(R.id.cbThumbsUp)
                            val thumbsDown =
                                holder.getView<CheckBox>(R.id.cbThumbsDown)
                            val like = holder.getView<CheckBox>(R.id.cbLike)
                            thumbsUp.isChecked = item.liked ?: false
                            thumbsDown.isChecked = item.unLiked ?: false
                            like.isChecked = item.collected ?: false
                            val content = item.desc ?: ""
                            val tags = item.tags
                            // Builds the text from the description followed by a line of tags. For
                            // example, desc "hi" with tags a and b gives "hi\n#a #b ".
                            val builderBottomCls = StringBuilder()
                            builderBottomCls.append(content)
                            if (tags != null && tags.isNotEmpty()) {
                                builderBottomCls.append("\n")
                                for (tag in tags) {
                                    builderBottomCls.append("#").append(tag.name).append(" ")
                                }
                            }
                            val tvBottomCls = holder.getView<ExpandableTextView1>(R.id.tvContent)
                            // Stores the position in the view's tag so onExpand can find which row
                            // changed state.
                            tvBottomCls.tag = position
                            tvBottomCls.setExpandListener(this)
                            val mCollapsedStatus = mPositionsAndStates[position]
                            // Tapped @ or # tokens are resolved against this row's own ats and
                            // tags.
                            tvBottomCls.setBackListener(object : KeyWordListener<String> {
                                override fun accept(data: String) {
                                    toUserOrTagDetail(data, item)
                                }
                            })
                            tvBottomCls.updateForRecyclerView(
                                builderBottomCls,
                                etvWidth,
                                mCollapsedStatus
                            )
                        }

                        override fun getLayoutViewId(viewType: Int): Int {
                            return R.layout.item_shop_users
                        }

                        // Saves the expanded state under the row's position, so a recycled view
                        // gets it back when updateForRecyclerView is called.
                        override fun onExpand(view: ExpandableTextView1) {
                            val position = view.tag
                            if (position is Int) {
                                mPositionsAndStates.put(
                                    position, view.expandState
                                )
                            }
                        }

                        override fun onShrink(view: ExpandableTextView1) {
                            val position = view.tag
                            if (position is Int) {
                                mPositionsAndStates.put(
                                    position + 1,
                                    view.expandState
                                )
                            }
                        }
                    }
                // Sends clicks on the like, thumbs-up, thumbs-down, comment and share controls of
                // each row to ItemClickListener.
                recyListAdapter?.setOnViewInItemClickListener(
                    ItemClickListener(this),
                    R.id.cbLike,
                    R.id.cbThumbsUp,
                    R.id.cbThumbsDown,
                    R.id.cbDiscuss,
                    R.id.llShare
                )
                val linearLayoutManager = LinearLayoutManager(getContext0())
                findViewById<RecyclerView>(R.id.recyclerShop).layoutManager = linearLayoutManager
                findViewById<RecyclerView>(R.id.recyclerShop).setHasFixedSize(true)
                findViewById<RecyclerView>(R.id.recyclerShop).isFocusable = false
                findViewById<RecyclerView>(R.id.recyclerShop).isFocusableInTouchMode = false
                findViewById<RecyclerView>(R.id.recyclerShop).adapter = recyListAdapter
            }
        } else {
            recyListAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Creates the post list on first use and clears it in place after that.
     */
    private fun resetData() {
        if (datas2 == null) datas2 = ArrayList()
        else datas2!!.clear()
    }

    /**
     * Builds the goods adapter from the first non-empty prodDatas. Every later call just calls
     * notifyDataSetChanged.
     */
    private fun setOrUpdateAdapter2() {
        if (recyListAdapter2 == null) {
            if (prodDatas != null && prodDatas!!.isNotEmpty()) {
                recyListAdapter2 = object : BaseRecyAdapter<ShopProdBean>(
                    getContext0(),
                    prodDatas
                ) {
                    override fun convert(
                        holder: BaseViewHolder,
                        item: ShopProdBean,
                        position: Int
                    ) {
                        val price = item.price
                        // A missing price is shown as 0.0, formatted to two decimals.
                        val prices = NumberFormatter.formatTwoDecimals(price ?: 0.0)
                        val headPic = AppConfig.toSafeText(item.headPic)
                        holder.setImage(context, headPic, R.mipmap.header, R.id.imgProd)
                        val title = item.title
                        holder.setText(R.id.tvProdName, title ?: "")
                        val desc = item.desc
                        holder.setText(R.id.tvContent, desc ?: "")
                        holder.setText(R.id.tvPrice, "$prices")
                        var flexBox =
                            holder.getView<MyFlexboxLayout>(R.id.flexBoxLayout)
                        flexBox.setTagData(item.tags, EmptyIntCallback())
                    }

                    override fun getLayoutViewId(viewType: Int): Int {
                        return R.layout.item_shop_prod
                    }
                }
                // Tapping a row opens the product detail screen with that row's goodsId. Nothing
                // happens if the list is null.
                recyListAdapter2?.setOnRecyclerViewItemClickListener(object : BaseRecyAdapter.OnItemClickListener {
                    override fun onItemClick(view: View, position: Int) {
                        if (prodDatas == null) {
                            return
                        }
                        val prodBean = prodDatas!![position]
                        val goodsId = prodBean.goodsId
                        val intent = Intent(getActivity0(), ProdDetailActivity::class.java)
                        intent.putExtra("goodsId", goodsId as Serializable?)
                        startActivity(intent)
                    }
                })
                val linearLayoutManager = LinearLayoutManager(getContext0())
                findViewById<RecyclerView>(R.id.recyclerShop).layoutManager = linearLayoutManager
                findViewById<RecyclerView>(R.id.recyclerShop).setHasFixedSize(true)
                findViewById<RecyclerView>(R.id.recyclerShop).isFocusable = false
                findViewById<RecyclerView>(R.id.recyclerShop).isFocusableInTouchMode = false
                findViewById<RecyclerView>(R.id.recyclerShop).adapter = recyListAdapter2
            }
        } else {
            recyListAdapter2?.notifyDataSetChanged()
        }
    }

    private fun resetProdData() {
        if (prodDatas == null) prodDatas = ArrayList()
        else prodDatas!!.clear()
    }

    /**
     * Inflates the comment popup only on the first call. Every call reloads the user's avatar,
     * focuses the input, shows the keyboard and shows the popup.
     */
    @SuppressLint("InflateParams")
    private fun discussDialog() {
        if (popupWindowUtil == null) {
            val contentView = LayoutInflater.from(getContext0())
                .inflate(R.layout.layout_discuss_dialog, findViewById<LinearLayout>(R.id.llParent), false)
            headPicView = contentView.findViewById(R.id.imgHead)
            etKeyWords = contentView.findViewById(R.id.etKeyWords)
            etKeyWords?.setOnMentionInputListener(object : MentionInputListener {
                override fun onMentionTrigger(str: String) {
                    // Typing "@" calls replaceText with an empty string and opens LabelActivity
                    // with request code 1. The chosen users come back through the resultCode 2
                    // branch of onActivityResult.
                    if (str == "@") {
                        etKeyWords?.let { it.replaceText("") }
                        val intent = Intent(getContext0(), LabelActivity::class.java)
                        startActivityForResult(intent, 1)
                    }
                }
            })
            // The keyboard's done action closes the popup and the keyboard before sending. The
            // tvSend button sends without closing the popup.
            UiUtils.setOnDoneListener(etKeyWords, object : KeyWordListener<EditText> {
                override fun accept(text: EditText) {
                    popupWindowUtil?.dismiss()
                    hideSoftKeyboard()
                    sendComment(etKeyWords)
                }
            })
            popupWindowUtil =
                PopupBuilder(getContext0()).setSize(0, 0).setContentView(contentView)
                    .setButtonClickListeners(View.OnClickListener { v ->
                        when (v?.id) {
                            R.id.tvSend -> sendComment(etKeyWords)
                        }
                    }, R.id.tvSend).setAnimationStyle(R.style.main_menu_animstyle)
                    .setOutsideTouchable(true)
        }
        if (headPicView != null) GlideUtils.loadImageWithPlaceholder(
            getContext0(),
            mPresenter?.userIcon,
            R.mipmap.header,
            headPicView!!
        )
        showSoftKeyboardAndFocus(etKeyWords, true)
        popupWindowUtil?.showAtLocation(findViewById<LinearLayout>(R.id.llParent))
    }

    /**
     * Does nothing without an input view or a logged-in user. isLogin is called with true. The
     * request carries postId, parentId, the current text and an empty id list.
     */
    private fun sendComment(etKeyWords: EditText?) {
        if (etKeyWords == null) return
        if (mPresenter?.isLogin(true) == true) {
            var emailIds = ArrayList<Int>()
            mPresenter?.addComment(
                postId,
                mPresenter?.userId,
                etKeyWords.getEditableText(),
                parentId,
                false,
                1,
                0,
                emailIds,
                object : ResultCallback<PostAddComment?> {
                    override fun callBack(status: Int, data: PostAddComment?) {
                        // On status 1, the input is cleared and parentId goes back to 0. A
                        // positive comment count is copied into item and the post list is redrawn.
                        if (status == 1) {
                            etKeyWords.setText("")
                            parentId = 0
                            val commentNum = data?.commentNum ?: 0
                            if (commentNum > 0) {
                                item?.commentCount = commentNum
                                setOrUpdateAdapter1()
                            }
                        }
                    }
                })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // This branch is chosen by resultCode alone. Each selected user with a non-empty name is
        // written into the comment input with an "@" prefix.
        if (resultCode == 2) {
            var atUser: ArrayList<AtUserBean>?
            atUser = if (null != data) data.getParcelableArrayListExtra("atUser") else null

            if (null == atUser || atUser.isEmpty() || etKeyWords == null) return
            val size = atUser.size
            for (i in 0 until size) {
                val atUserBean = atUser[i]
                val name = atUserBean?.userName ?: ""
                if (name.isNotEmpty()) {
                    etKeyWords?.setText(name, "@")
                }
            }
        }

        // For resultCode 1004 with request code 100, the first picked image replaces the header
        // avatar and is uploaded. For resultCode 1005 with request code 101, the image is only
        // displayed.
        if (resultCode == 1004) {
            if (data != null && requestCode == 100) {
                val images =
                    data.getSerializableExtra("extra_result_items") as ArrayList<ImageItem>?
                if (images != null) {
                    headPic = images[0].path
                    GlideUtils.loadImageWithPlaceholder(
                        getContext0(),
                        headPic,
                        R.mipmap.info_head,
                        findViewById<CircleImageView>(R.id.pImgHeader)
                    )
                    mPresenter?.uploadHeadPic(headPic)
                }
            }
        } else if (resultCode == 1005) {
            if (data != null && requestCode == 101) {
                val images =
                    data.getSerializableExtra("extra_result_items") as ArrayList<ImageItem>?
                if (images != null) {
                    headPic = images[0].path
                    GlideUtils.loadImageWithPlaceholder(
                        getContext0(),
                        headPic,
                        R.mipmap.info_head,
                        findViewById<CircleImageView>(R.id.pImgHeader)
                    )
                }
            }
        }
    }

    fun feedBack() {
        startActivity(Intent(getContext0(), FeedBackActivity::class.java))
    }

    /**
     * An event sets the refresh flag. The first resume after that lowers the flag and reloads the
     * header and page 1 with a dialog.
     */
    override fun onResume() {
        super.onResume()
        if (needToRefresh > 0) {
            needToRefresh--
            loadProdData(true, true)
        }
    }

    /**
     * Is set to 1 when the list stops at the bottom and to 0 when it reaches the top. The offset
     * listener re-enables refresh only while this is 0.
     */
    private var isScrolling: Int = 0

    /**
     * Ignores events that arrive after the activity is destroyed. Either refresh key only marks a
     * reload as due, and the reload itself runs in onResume.
     */
    @Subscribe
    fun eventRefresh(info: EventRefresh) {
        if (isDestroyed) return
        if (info.refresh == "refreshUserInfo" || info.refresh == "refreshPost") {
            needToRefresh = 1
        }
    }
}
