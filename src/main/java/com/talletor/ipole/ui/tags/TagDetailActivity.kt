/*
 * Shows one tag's detail screen: a collapsing header with the tag's info and follow toggle, above
 * a three-column grid of its posts loaded page by page through TagDetailPresenter. loadProdData
 * picks the sort ("new" or "top") and page size from the radio selection, then asks the presenter
 * for the posts, and for the tag info too on a pull-down. The presenter answers through tagInfo
 * and listTagPosts, which fill the header and datas and then build or refresh the adapter. The
 * RecyclerView scroll listener and the AppBar offset listener share verticalDown, verticalOffset0
 * and isScrolling to decide when refreshLayout allows pull-to-refresh and load-more. EventBus
 * refresh events set needToRefresh, and onResume turns that into a reload.
 */
package com.talletor.ipole.ui.tags

import android.content.Intent
import android.support.design.widget.AppBarLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.RadioGroup

import com.aspsine.swipetoloadlayout.OnLoadMoreListener
import com.aspsine.swipetoloadlayout.OnRefreshListener
import com.talletor.ipole.R
import com.talletor.ipole.presenter.TagDetailPresenter
import com.talletor.ipole.base.BaseActivity
import com.talletor.ipole.base.BaseRecyAdapter
import com.talletor.ipole.base.BaseViewHolder
import com.talletor.ipole.bean.EventRefresh
import com.talletor.ipole.bean.PostAddComment
import com.talletor.ipole.bean.Tag
import com.talletor.ipole.bean.TagInfoBean
import com.talletor.ipole.bean.TagPostBean
import com.talletor.ipole.bean.Tags
import com.talletor.ipole.global.AppConfig
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.listener.ResultCallback
import com.talletor.ipole.ui.login.LoginFirstActivity
import com.talletor.ipole.ui.post.PostDetailActivity
import com.talletor.ipole.ui.post.PubPostActivity
import com.talletor.ipole.ui.product.ProdDetailActivity
import com.talletor.ipole.ui.set.FeedBackActivity
import com.talletor.ipole.ui.shop.FanActivity
import com.talletor.ipole.ui.tags.contract.TagPostsView
import com.talletor.ipole.utils.GlideUtils
import com.talletor.ipole.utils.Logger
import com.talletor.ipole.utils.NumberFormatter
import com.talletor.ipole.utils.PopupBuilder
import com.talletor.ipole.utils.ScreenUtils
import com.talletor.ipole.utils.SelectDialog
import com.talletor.ipole.utils.ToastHelper
import com.talletor.ipole.utils.UiUtils
import com.talletor.ipole.widget.PrettyImageView
import com.talletor.ipole.widget.nineview.RatioImageView

import kotlinx.android.synthetic.main.activity_tag_detail.*

import java.io.Serializable
import java.util.ArrayList

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class TagDetailActivity : BaseActivity<TagPostsView, TagDetailPresenter>(), TagPostsView {

    /**
     * Read from the "tagId" intent extra in initView and replaced when a related tag is picked in
     * stvTags; every presenter request uses it.
     */
    private var tagId:Int = 0
    private var type0:Int = 0
    private var type1:Int = 1
    /**
     * Holds type0 (newest posts, paged by 9) or type1 (top posts, 60 in one page); set by the
     * rgBtn radio group.
     */
    private var position = type0
    /**
     * Next page to request; reset to 1 on every pull-down and advanced only for "new" lists in
     * listTagPosts.
     */
    private var page :Int = 1
    /**
     * Overwritten by loadProdData before each request, so the initial 60 only holds until the
     * first load.
     */
    private var pageSize :Int= 60
    private var pageType = "top"
    /**
     * Remembered from the last loadProdData call so listTagPosts knows whether the reply replaces
     * or extends datas.
     */
    private var pullDown: Boolean = false
    private var needDialog: Boolean = false
    private var recyShopAdapter: BaseRecyAdapter<TagPostBean>? = null
    /**
     * Created by resetDatas and handed to the adapter as its list, so clearing or adding here and
     * then calling notifyDataSetChanged updates the grid.
     */
    private var datas: ArrayList<TagPostBean>? = null
    /**
     * Passed as the comment's parent to addComment and reset to 0 after a successful post.
     */
    private var parentId = 0
    private var userId :Int? = 0

    /**
     * Set by tagInfo; imgPubTag does nothing while it is still null.
     */
    private var tag: Tag? = null

    override fun layoutResID(): Int {
        return R.layout.activity_tag_detail
    }

    override fun loadPresenter(): TagDetailPresenter? {
        return TagDetailPresenter()
    }

    override fun initView() {
        position = type0
        val intent = intent
        // A missing intent or extra leaves tagId at 0.
        tagId = intent?.getIntExtra("tagId",0) ?:0
        Logger.error("tagId",tagId.toString())
    }

    override fun initData() {
        // Full reload from page 1 with a loading dialog; also called when a related tag is picked.
        loadProdData(true, true)
    }

    override fun initListener() {
        tvBack.setOnClickListener(this)
        tvRight.setOnClickListener(this)
        cbBtnFollow.setOnClickListener(this)
        imgPubTag.setOnClickListener(this)
        llPostNum.setOnClickListener(this)

        refreshLayout.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh() {
                // Pull-to-refresh reloads from page 1 and the tag info, without the dialog.
                loadProdData(true, false)
            }
        })

        refreshLayout.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                // Load-more keeps page and the current list; only "new" lists move to a further
                // page.
                loadProdData(false, false)
            }
        })

        recyclerShop.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // When the list stops at its bottom, load-more is enabled only if the app
                    // bar's last change was not expanding. For example, offset -200 to -150 gives
                    // verticalDown 50, so load-more stays off.
                    if (UiUtils.isScrolledToBottom(recyclerView)) {
                        if (refreshLayout != null) {
                            isScrolling = 1
                            if (verticalDown > 0) {
                                refreshLayout.setLoadingMore(false)
                                refreshLayout.setLoadMoreEnabled(false)
                            } else {
                                refreshLayout.setLoadMoreEnabled(true)
                                refreshLayout.setLoadingMore(true)
                            }
                        }

                    } else {
                        refreshLayout.setLoadingMore(false);
                        refreshLayout.setLoadMoreEnabled(false);
                    }
                }

                // canScrollVertically(-1) is false only when the list is at its top; refresh is
                // then allowed just while the app bar is fully expanded (offset 0).
                val canScrollVerticallyUp = recyclerView.canScrollVertically(-1)
                if (!canScrollVerticallyUp) {
                    isScrolling = 0
                    refreshLayout.setRefreshEnabled(this@TagDetailActivity.verticalOffset0 >= 0)
                } else {
                    refreshLayout.setRefreshEnabled(false)
                }

            }

        })

        mAppBar.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            // verticalOffset is 0 when the bar is fully expanded and falls to -totalScrollRange
            // when it is collapsed.
            override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
                // spaceOffset is the change since the previous offset, positive when the bar
                // expands; the scroll listener reads it through verticalDown.
                val spaceOffset = verticalOffset - verticalOffset0
                if (verticalOffset != verticalDown) {
                    verticalDown = spaceOffset
                    verticalOffset0 = verticalOffset
                }

                // Fully expanded: refresh is re-enabled unless the list has stopped at its bottom
                // (isScrolling 1), and load-more is switched off.
                if (verticalOffset >= 0) {
                    if (isScrolling == 0) {
                        refreshLayout.setRefreshEnabled(true)
                    }
                    refreshLayout.setLoadingMore(false)
                    refreshLayout.setLoadMoreEnabled(false)
                } else {
                    refreshLayout.setRefreshEnabled(false)
                }

                val totalScrollRange = appBarLayout!!.totalScrollRange
                val mOffset = (totalScrollRange * 1.0f)
                // e is the collapsed fraction. With totalScrollRange 400 and offset -100, e is
                // 0.25 and the header alpha is 1 - 0.5 = 0.5; the follow button stays opaque until
                // e passes 0.7.
                val e = (Math.abs(verticalOffset) / mOffset)
                Logger.error("bar", e.toString())
                // Fade the header controls out as the app bar collapses
                if (e > 0.7) {
                    this@TagDetailActivity.cbBtnFollow.alpha = 0f
                    this@TagDetailActivity.pImgHeader.alpha = 0f
                    this@TagDetailActivity.imgPubTag.alpha = 0f
                    this@TagDetailActivity.llHeadTop.alpha = 0f
                } else {
                    val alpha = (1.0f - e * 2)
                    this@TagDetailActivity.cbBtnFollow.alpha = 1.0f
                    this@TagDetailActivity.pImgHeader.alpha = alpha
                    this@TagDetailActivity.imgPubTag.alpha = alpha
                    this@TagDetailActivity.llHeadTop.alpha = alpha
                }
            }
        })
        llFan.setOnClickListener(this)

        // Switching between the two sorts reloads from page 1 with the dialog and refetches the
        // tag info.
        rgBtn.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                when (checkedId) {
                    R.id.imgDetail1 -> {
                        position = type0
                    }
                    R.id.imgDetail2 -> {
                        position = type1
                    }
                }
                loadProdData(true, true)
            }
        })

    }

    /**
     * Called when a presenter request ends; it stops both indicators and disables both gestures
     * until the scroll or app bar listeners enable them again.
     */
    override fun requestFinish() {
        if (this?.refreshLayout != null) {
            refreshLayout.isRefreshing = false
        }
        if (this?.refreshLayout != null) {
            refreshLayout.setLoadingMore(false)
        }
        refreshLayout.setRefreshEnabled(false)
        refreshLayout.setLoadMoreEnabled(false)
    }


    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvBack -> {
                finish()
            }
            R.id.imgPubTag -> {
                // Publishing needs a login; otherwise the login screen opens with closeDirectly
                // set.
                if (mPresenter?.isLogin() ?: false) {
                    if (tag != null) {
                        // Builds a one-element Tags list, preselected with the current tag, for
                        // PubPostActivity to start from (upDateFlag 2).
                        val tags = ArrayList<Tags>()
                        val tag = Tags()
                        tag.userId = this.tag?.userId
                        tag.id = this.tag?.tagId
                        tag.name = this.tag?.name
                        tag.selected = true
                        tags.add(tag)
                        val intent = Intent(getActivity0(), PubPostActivity::class.java)
                        intent.putExtra("upDateFlag", 2)
                        intent.putExtra("tags", tags as Serializable)
                        startActivity(intent)
                    }
                } else {
                    val intent1 = Intent(getActivity0(), LoginFirstActivity::class.java)
                    intent1.putExtra("closeDirectly", true)
                    startActivity(intent1)
                }
            }
            R.id.llFan -> {
                val intent = Intent(getActivity0(), FanActivity::class.java)
                intent.putExtra("targetType", "tag")
                intent.putExtra("targetId", tagId)
                startActivity(intent)
            }
            R.id.llPostNum -> {
                mAppBar.setExpanded(false)
            }
            R.id.cbBtnFollow -> {
                // The click has already toggled the checkbox, so following is the state the user
                // asked for.
                val following: Boolean = cbBtnFollow.isChecked
                mPresenter?.sendTargetRequest(tagId, "tag", following, object : ResultCallback<String> {
                    override fun callBack(resultCode: Int, data: String?) {
                        // Success keeps the requested state; a failed follow goes back to false
                        // and a failed unfollow back to true, so a failure restores the checkbox.
                        // Tag info is then reloaded for the new fan count.
                        var follow = true
                        if (resultCode == 1) {
                            follow = following
                        } else if (following) {
                            follow = false
                        }
                        cbBtnFollow.isChecked = follow
                        getTagInfo()
                        val refresh = EventRefresh(-1, "refreshUserInfo", "")
                        EventBus.getDefault().post(refresh)
                    }
                })

                // Posted at once, before the result arrives; this activity's own eventRefresh also
                // receives it and marks the screen for a reload on the next onResume.
                val refresh = EventRefresh()
                refresh.refresh = "refreshUserInfo"
                EventBus.getDefault().post(refresh)
            }

            R.id.tvRight -> {
                // A one-item option list, so index 0 is the only choice and opens the feedback
                // screen.
                val dialogList = ArrayList<String>()
                dialogList.add(getString(R.string.feedback))
                showDialog(object : SelectDialog.ItemSelectListener {
                    override fun onItemPicked(parent: AdapterView<*>, itemView: View, i: Int, l: Long) {
                        if (i == 0) {
                            val intent = Intent(getContext0(), FeedBackActivity::class.java)
                            startActivity(intent)
                        }
                    }
                }, dialogList)
            }
        }
    }


    /**
     * For example, position type0 with pullDown true gives page 1, pageSize 9 and "new", and also
     * reloads the tag info. A load-more on "top" keeps page at 1, so the same 60 posts are
     * requested and listTagPosts replaces the list.
     */
    private fun loadProdData(pullDown: Boolean, needDialog: Boolean) {
        this.pullDown = pullDown
        this.needDialog = needDialog
        if (pullDown) {
            getTagInfo()
        }
        if (position == type0) {
            pageSize = 9
            if (pullDown) page = 1
            pageType = "new"
        } else if (position == type1) {
            pageSize = 60
            if (pullDown) page = 1
            pageType = "top"
        }
        mPresenter?.loadTagPosts(tagId, pageType, page, pageSize, needDialog)
    }

    private fun getTagInfo() {
        mPresenter?.loadTagInfo(tagId)
    }

    fun listTags(list: List<Tags>?) {

    }

    /**
     * Fills the header from the presenter's reply; a missing tag name still yields the title "#",
     * and "cats" yields "#cats".
     */
    override fun tagInfo(bean: TagInfoBean?) {
        this.tag = bean?.tag
        // Keeps userId in step with the tag that was just stored, 0 when either is missing.
        this.userId = tag?.userId ?: 0
        val isFan: Boolean = (bean?.isFollow ?: 0) == 1
        val tags = bean?.tags
        var tag = bean?.tag?.name ?: ""
        tag = "#" + tag
        tvTitle.text = tag
        GlideUtils.loadImageWithError(getActivity0(), AppConfig.toSafeText(bean?.headPic), R.mipmap.icon_head_max, pImgHeader)
        tvPostNum.text = NumberFormatter.formatCount(bean?.postNum ?: 0)
        tvFan.text = NumberFormatter.formatCount(bean?.fansNum ?: 0)
        // Related tags; picking one whose resultCode is positive treats that code as the new tag
        // id and reloads the whole screen in place.
        stvTags.setTagData(tags?.map { Tags(it.tagId, it.name, it.userId) }, object : ResultCallback<Tags> {
            override fun callBack(resultCode: Int, data: Tags?) {
                if (resultCode > 0) {
                    tagId = resultCode
                    initData()
                }
            }
        })
        // The divider shows only when there are related tags.
        if (tags.isNullOrEmpty()) {
            vDescLine.visibility = View.GONE
        } else {
            vDescLine.visibility = View.VISIBLE
        }
        cbBtnFollow.isChecked = isFan
    }

    /**
     * A null reply changes nothing. A "top" reply or a pull-down replaces datas, because top lists
     * are not paged. Otherwise the page is appended and page advances by one.
     */
    override fun listTagPosts(list: List<TagPostBean>?) {
        if (list == null) return
        if (pullDown || pageType == "top") {
            resetDatas()
        }
        if (list.isNotEmpty()) {
            if (pageType == "new") page++
            isShowList(true)
            datas?.addAll(list)
        } else {
            // An empty reply past page 1 means the "new" list has run out, so a toast is shown. An
            // empty first page hides the grid.
            if (page > 1) {
                val msg = getString(R.string.pushmsg_center_no_more_msg)
                ToastHelper.showMoreToast(msg)
            } else {
                isShowList(false)
            }
        }
        setOrUpdateAdapter()
    }

    private fun isShowList(isShow: Boolean) {
        if (isShow) {
            recyclerShop.visibility = View.VISIBLE
        } else {
            recyclerShop.visibility = View.GONE
        }
    }

    /**
     * The adapter is built once, and only after data exists; after that it shares datas, so
     * notifyDataSetChanged is enough.
     */
    private fun setOrUpdateAdapter() {
        if (recyShopAdapter == null) {
            if (!datas.isNullOrEmpty()) {
                val padding = getDimen_(R.dimen.dp1)
                // Sets each cell's image height to a third of the screen width minus one dp; for
                // example, 1080 px with dp1 at 3 px gives 360 - 3 = 357 px.
                val itemWidth = ((ScreenUtils.getScreenWidth() / 3) - padding).toInt()
                recyShopAdapter = object : BaseRecyAdapter<TagPostBean>(getContext0(), datas) {
                    override fun getLayoutViewId(position: Int): Int {
                        return R.layout.item_shop_grid
                    }

                    override fun convert(viewHolder: BaseViewHolder, entity: TagPostBean, position: Int) {
                        val goodsValue = entity.goodsId ?: 0
                        val imageView = viewHolder.getView(R.id.imageView) as RatioImageView
                        imageView.layoutParams.height = itemWidth
                        imageView.setClickEffect(true)
                        viewHolder.setImage(this@TagDetailActivity.getContext0(), AppConfig.toSafeText(entity.headPics), R.mipmap.header, R.id.imageView)

                        // Posts without goods show a checked cbLabel only when they have more
                        // pictures; posts with goods always show it unchecked.
                        if (goodsValue == 0) {
                            if (entity.morePic == true) {
                                viewHolder.setChecked(R.id.cbLabel, true)
                                viewHolder.setVisibility(R.id.cbLabel, View.VISIBLE)
                            } else {
                                viewHolder.setVisibility(R.id.cbLabel, View.GONE)
                            }
                        } else {
                            viewHolder.setChecked(R.id.cbLabel, false)
                            viewHolder.setVisibility(R.id.cbLabel, View.VISIBLE)
                        }
                    }

                }
                // Only taps on the image open a detail screen.
                recyShopAdapter?.setOnViewInItemClickListener(object : BaseRecyAdapter.OnItemChildClickListener {
                    override fun onItemChildClick(v: View, position: Int) {
                        if (datas != null) toDetail(position)
                    }
                }, R.id.imageView)
                val gridLayoutManager = GridLayoutManager(getContext0(), 3)
                recyclerShop.layoutManager = gridLayoutManager
                recyclerShop.setHasFixedSize(true)
                recyclerShop.isFocusable = false
                recyclerShop.isFocusableInTouchMode = false
                recyclerShop.adapter = recyShopAdapter
            }
        } else {
            recyShopAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Posts whose goodsId is 0 or missing open PostDetailActivity with the post id; the rest open
     * ProdDetailActivity with the goods id.
     */
    private fun toDetail(position: Int) {
        val bean = datas!![position]
        val id = bean?.id
        val goodsId = bean?.goodsId ?: 0
        if (goodsId == null || goodsId == 0) {
            val intent = Intent(getActivity0(), PostDetailActivity::class.java)
            intent.putExtra("postId", id as Serializable?)
            startActivity(intent)
        } else {
            val intent = Intent(getActivity0(), ProdDetailActivity::class.java)
            intent.putExtra("goodsId", goodsId)
            startActivity(intent)
        }
    }


    /**
     * Keeps the same list instance once it exists, so the adapter built on it stays bound.
     */
    private fun resetDatas() {
        if (datas == null) {
            datas = ArrayList()
        } else {
            datas?.clear()
        }
    }

    private var etKeyWords: EditText? = null

    private var headPicView: PrettyImageView? = null

    private var popupWindowUtil: PopupBuilder? = null
    /**
     * Last change in the app bar offset, written by the offset listener and read by the scroll
     * listener; positive while the bar expands.
     */
    private var verticalDown = 0

    /**
     * Last app bar offset seen; 0 means fully expanded, which the scroll listener requires before
     * it enables refresh.
     */
    private var verticalOffset0 = 0

    /**
     * 1 after the list stops at its bottom and 0 once it is back at its top; while 1, the offset
     * listener does not re-enable refresh.
     */
    private var isScrolling = 0
    /**
     * The popup and its views are built on the first call and reused afterwards; each call reloads
     * the user's avatar, focuses the input with the keyboard and shows the popup over llParent.
     */
    private fun discussDialog(targetId: Int, flag: Int) {

        if (popupWindowUtil == null) {
            val dialogView = LayoutInflater.from(getContext0()).inflate(R.layout.layout_discuss_dialog, llParent, false)
            headPicView = dialogView.findViewById(R.id.imgHead)
            etKeyWords = dialogView.findViewById(R.id.etKeyWords)
            // The keyboard's done action closes the popup and hides the keyboard before sending.
            UiUtils.setOnDoneListener(etKeyWords, object : KeyWordListener<EditText> {
                override fun accept(data: EditText) {
                    popupWindowUtil?.dismiss()
                    hideSoftKeyboard()
                    sendComment(targetId, flag, etKeyWords)
                }
            })
            popupWindowUtil = PopupBuilder(getContext0()).setSize(0, 0).setContentView(dialogView)
                    .setButtonClickListeners(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            when (v?.id) {
                                R.id.btnPubComment -> {
                                    sendComment(targetId, flag, etKeyWords)
                                }
                            }
                        }
                    }, R.id.btnPubComment)
                    .setAnimationStyle(R.style.main_menu_animstyle)
                    .setOutsideTouchable(true)
        }
        headPicView?.let {
            GlideUtils.loadImageWithPlaceholder(getContext0(),
                    mPresenter?.userIcon, R.mipmap.header, it)
        }

        showSoftKeyboardAndFocus(etKeyWords, true)
        popupWindowUtil?.showAtLocation(llParent)

    }

    /**
     * Does nothing without an input field or a login; the text is cleared only on success, so a
     * failed send leaves it for another try.
     */
    private fun sendComment(targetId: Int, flag: Int, etComment: EditText?) {
        if (etComment == null) return
        if (mPresenter?.isLogin(true) ?: false) {
            val list: ArrayList<Int> = ArrayList()
            mPresenter?.addComment(
                    targetId,
                    mPresenter?.userId,
                    etComment.editableText, parentId, false, 1, 0,
                    list,
                    object : ResultCallback<PostAddComment> {
                        override fun callBack(resultCode: Int, data: PostAddComment?) {
                            if (resultCode == 1) {
                                etComment.setText("")
                                parentId = 0
                            }
                        }
                    })
        }
    }

    /**
     * Decrements the counter so one refresh event leads to exactly one reload with the dialog.
     */
    override fun onResume() {
        super.onResume()
        if (needToRefresh > 0) {
            needToRefresh--
            loadProdData(true, true)
        }
    }

    override fun registerEventBus(): Boolean {
        return true
    }

    /**
     * Only "refreshPost" and "refreshUserInfo" mark the screen stale; the reload waits for
     * onResume.
     */
    @Subscribe
    fun eventRefresh(info: EventRefresh) {
        if (info.refresh == "refreshPost" || info.refresh == "refreshUserInfo") {
            Logger.debug("", info.refresh)
            needToRefresh = 1
        }
    }

}
