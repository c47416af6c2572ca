/*
 * Shows a two-column staggered grid of posts that the presenter loads under the "homeRecommend"
 * key, with pull-to-refresh and load-more paging. initListener ties the refresh layout to
 * loadData, which sets the page and the pullDown flag and then asks the presenter for posts. The
 * reply arrives in backData, which clears the list if a refresh was pending, appends the batch and
 * calls prodAdapter to build or update the grid. Taps on an item open user info, toggle a like,
 * open comments or open the post detail. An EventRefresh marked "refreshPost" flags the list as
 * stale, and the next onResume reloads it.
 */
package com.talletor.ipole.ui.main

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.support.v7.widget.CardView
import android.widget.ImageView
import com.talletor.ipole.R
import com.talletor.ipole.base.BaseFragment
import com.talletor.ipole.base.BaseRecyAdapter
import com.talletor.ipole.base.BaseViewHolder
import com.talletor.ipole.bean.EventRefresh
import com.talletor.ipole.bean.LikeBean
import com.talletor.ipole.bean.SearchPost
import com.talletor.ipole.global.AppConfig
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.listener.ResultCallback
import com.talletor.ipole.presenter.HomePresenter
import com.talletor.ipole.ui.login.LoginFirstActivity
import com.talletor.ipole.ui.main.home.SearchTagView
import com.talletor.ipole.ui.post.CommentPostActivity
import com.talletor.ipole.ui.post.PostDetailActivity
import com.talletor.ipole.ui.product.ProdDetailActivity
import com.talletor.ipole.utils.DateFormatter
import com.talletor.ipole.utils.Logger
import com.talletor.ipole.utils.ToastHelper
import com.talletor.ipole.utils.UiUtils
import com.talletor.ipole.widget.SwipeRecycler
import com.talletor.ipole.widget.expandtextview.ExpandableTextView1
import kotlinx.android.synthetic.main.fragment_search_more.*
import org.greenrobot.eventbus.Subscribe
import java.util.ArrayList

/**
 * 帖子列表
 */
class SearchMoreFragment : BaseFragment<SearchTagView, HomePresenter>(), SearchTagView {

    /** The presenter reports home tags to SearchFragment; this tab shows none. */
    override fun searchHomeTag(tags: List<com.talletor.ipole.bean.SearchTag>?) {}
    /**
     * Each fragment instance gets its own HomePresenter, which serves the post list, like
     * toggling, login checks and user navigation.
     */
    override fun loadPresenter(): HomePresenter {
        return HomePresenter()
    }

    /**
     * True from the moment a refresh request is sent until its reply reaches backData; loadData
     * reads it to drop load-more requests in between.
     */
    private var pullDown = false//上拉下拉
    /**
     * Holds the flag from the latest loadData call, which is passed to the presenter as its dialog
     * option.
     */
    private var needDialog = false//是否显示对话框
    /**
     * Created empty by resetData when the first refresh reply arrives. The adapter is built on
     * this same list object, so items appended here appear after a notify call.
     */
    private var datas: ArrayList<SearchPost>? = null
    private var recyAdapter: BaseRecyAdapter<SearchPost>? = null
    /**
     * The next page to request. It resets to 1 on refresh and grows only after a non-empty batch,
     * so after two non-empty batches it is 3.
     */
    private var page = 1

    /**
     * Told (0, true) each time a refresh starts.
     */
    private var codeDataListener: ResultCallback<Boolean>? = null
    fun setListener(codeDataListener: ResultCallback<Boolean>) {
        this.codeDataListener = codeDataListener
    }

    override fun createView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Reuses the layout already inflated, so a recreated view returns the same layout instead
        // of inflating it again.
        if (main_layout == null) {
            main_layout = inflater?.inflate(R.layout.fragment_search_more, container, false)
        }
        return main_layout
    }

    override fun initView() {

    }

    override fun initListener() {
        refreshLayout.setOnRefreshListener {
            loadData(true, false)
        }
        // Once page is above 2, meaning two non-empty batches have loaded, more pages need a
        // login. Without one, both spinners stop and the login screen opens.
        refreshLayout.setOnLoadMoreListener {
            //上拉
            if (page > 2) {
                if (mPresenter != null && mPresenter!!.isLogin()) {
                    loadData(false, needDialog = false)
                } else {
                    requestFinish()
                    startActivity(Intent(getActivity0(), LoginFirstActivity::class.java))
                }
            } else {
                loadData(false, needDialog = false)
            }
        }
        // When scrolling stops (state 0 is idle) at the bottom of the list, setting isLoadingMore
        // starts a load-more without a pull gesture.
        swipe_target!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(
                recyclerView: RecyclerView,
                newState: Int
            ) {
                if (newState == 0) {
                    if (UiUtils.isScrolledToBottom(recyclerView) && refreshLayout != null) {
                        refreshLayout.isLoadingMore = true
                    }
                }
            }
        })
    }

    override fun onClick(v: View?) {

    }

    public override fun initData() {
        loadData(true, false)
    }

    /**
     * Stops both indicators. initListener also calls this before sending a logged-out user to
     * login, so the load-more spinner does not hang.
     */
    override fun requestFinish() {
        refreshLayout?.isRefreshing = false
        refreshLayout?.isLoadingMore = false
    }

    private fun loadData(pullDown: Boolean, needDialog: Boolean) {
        // A load-more is not sent while a refresh is still pending.
        if (!pullDown && this@SearchMoreFragment.pullDown) {
            refreshLayout?.isLoadingMore = false
            return
        }
        this@SearchMoreFragment.pullDown = pullDown
        this@SearchMoreFragment.needDialog = needDialog
        if (pullDown) {
            // Tells the listener that a refresh has begun, before the request is sent.
            codeDataListener?.callBack(0,true)
            page = 1
        }
        // For a refresh this asks for page 1; for load-more it asks for the page after the last
        // non-empty batch.
        mPresenter?.loadPosts("homeRecommend", page, needDialog)
    }

    override fun <T : Any?> backData(method_type: String, data: T) {
        // A null reply changes nothing: the list, the page and the indicators all stay as they
        // are.
        if (data == null) return
        if (method_type == "homeRecommend") {
            val data = data as List<SearchPost>
            // pullDown is set while a refresh is pending, so its reply clears the old items before
            // the new batch is added.
            if (pullDown) {
                resetData()
                pullDown = false
            }
            if (data.isNotEmpty()) {
                relEmpty.visibility = View.GONE
                page++
                datas?.addAll(data)
            } else {
                // An empty batch with page above 1 means items are already shown, so only a "no
                // more" toast appears. On the first page the empty placeholder is shown instead.
                if (page > 1) {
                    val s = getString(R.string.pushmsg_center_no_more_msg)
                    ToastHelper.showToast(s)
                } else relEmpty.visibility = View.VISIBLE
            }
            // Called on every reply, including empty ones, so the adapter is created at the first
            // non-empty batch.
            prodAdapter()
        }
    }

    /**
     * 商品适配器
     */
    private fun prodAdapter() {
        if (recyAdapter == null) {
            // With no items there is no adapter, and the grid stays without a layout manager until
            // a non-empty batch arrives.
            if (datas == null || datas!!.isEmpty()) return
            // Pixel column width, used below to scale each image's height to its aspect ratio.
            val width = getDimen_(R.dimen.dp160).toInt()
            val margin = getDimen_(R.dimen.dpf5).toInt()
            val margin_top = getDimen_(R.dimen.dp6).toInt()
            recyAdapter = object : BaseRecyAdapter<SearchPost>(getContext0(), datas!!) {
                override fun convert(viewHolder: BaseViewHolder, entity: SearchPost, position: Int) {

                    val w = entity.width ?: 0
                    val h = entity.height ?: 0
                    val cardView = viewHolder.getView<CardView>(R.id.cvItem)
                    val imgProd = viewHolder.getView<ImageView>(R.id.imgProd)

                    // init LayoutParams
                    val params = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    // Positions 0 and 1, the first item of each column, get no top margin; all
                    // later cards are spaced by margin.
                    if (position > 1) {
                        params.topMargin = margin
                    } else {
                        params.topMargin = 0
                    }
                    params.bottomMargin = 0

                    cardView.layoutParams = params

                    // init LayoutParams
                    val params2 = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    // Height scales with the image's aspect ratio. For example, width 320px with a
                    // 600x900 image gives 320*900/600 = 480. When w is 0 the step is skipped,
                    // which avoids dividing by zero, and the height stays WRAP_CONTENT.
                    if (w > 0) {
                        params2.height = ((width * h) / w)
                    }

                    imgProd.layoutParams = params2

                    val desc = entity.desc ?: ""
                    val tags = entity.tags
                    val tvName = entity.userName ?: ""
                    viewHolder.setText(R.id.tvName, tvName)
                    // A missing timestamp becomes 0 before it is formatted as relative time.
                    val updated = entity.updated ?: 0L
                    viewHolder.setText(
                        R.id.tvDate,
                        DateFormatter.formatRelativeTime(updated)
                    )

                    // 头像
                    viewHolder.setImage(
                        context,
                        AppConfig.toSafeString(entity.userheadPic),
                        2131296662
                    )
                    viewHolder.setImage(
                        context,
                        AppConfig.toSafeText(entity.headPic),
                        R.id.imgProd
                    )
                    // A null liked value counts as not liked.
                    viewHolder.setChecked(R.id.cbLoveRight, entity.liked == true)
                    val likeCount = entity.likeCount ?: 0
                    viewHolder.setText(R.id.cbLoveRight, likeCount.toString())

                    val commentCount = entity.commentCount ?: 0
                    viewHolder.setText(R.id.cbComment, commentCount.toString())

                    //商品描述
                    val prodDesc = viewHolder.getView<ExpandableTextView1>(R.id.tvDesc)
                    if (desc.isNotEmpty()) {
                        prodDesc.visibility = View.VISIBLE
                        prodDesc.backListener = object : KeyWordListener<String> {
                            override fun accept(data: String) {

                            }
                        }
                        prodDesc.updateForRecyclerView(desc, 0, 0)
                    } else {
                        prodDesc.visibility = View.GONE
                    }

                    //商品标签
                    val tvTags = viewHolder.getView<ExpandableTextView1>(R.id.tvTags)
                    // Builds one string of hashtags: tags "a" and "b" give "#a #b ". A null tag or
                    // name still adds a bare "#".
                    if (tags != null && tags.isNotEmpty()) {
                        val sBuilder = StringBuilder()
                        for (i in tags.indices) {
                            val tag = tags.get(i)
                            sBuilder.append("#")
                            val tagName = tag?.name ?: ""
                            sBuilder.append(tagName)
                            sBuilder.append(" ")
                        }
                        tvTags.visibility = View.VISIBLE
                        tvTags.backListener = object : KeyWordListener<String> {
                            override fun accept(data: String) {

                            }
                        }
                        tvTags.updateForRecyclerView(sBuilder, 0, 0)
                    } else {
                        tvTags.visibility = View.GONE
                    }
                }

                override fun getLayoutViewId(position: Int): Int {
                    return R.layout.item_more_commend
                }
            }
            // The listener fires only for the six child ids passed after it, and the view id
            // chooses the action.
            recyAdapter?.setOnViewInItemClickListener(object :
                BaseRecyAdapter.OnItemChildClickListener {
                override fun onItemChildClick(v: View, position: Int) {
                    // Reads the item at the clicked position; it is null if datas was never
                    // created.
                    val item = datas?.get(position)
                    when (v.id) {
                        // 进入个人信息
                        R.id.llUserInfo -> {
                            val userId = item?.userId ?: return
                            toUserInfo(userId)
                        }
                        // 点赞
                        R.id.cbLoveRight -> {
                            if (item == null) return
                            val cbLoveRight = v as CheckBox
                            // The checkbox has already toggled on click, so this is the state the
                            // user asked for, which is sent to the presenter.
                            val isChecked = cbLoveRight.isChecked
                            val postId = item.id ?: return
                            mPresenter?.toggleLike(
                                postId,
                                isChecked,
                                object : ResultCallback<LikeBean> {
                                    override fun callBack(code: Int, bean: LikeBean?) {
                                        // Code 1 keeps the new state; any other code puts the
                                        // checkbox back.
                                        if (code == 1) {
                                            cbLoveRight.isChecked = isChecked
                                        } else {
                                            cbLoveRight.isChecked = !isChecked
                                        }
                                        // Whenever a bean comes back, the item takes the requested
                                        // liked state and the server's like count, and the row is
                                        // redrawn with payload 1.
                                        if (bean != null) {
                                            item.liked = isChecked
                                            item.likeCount = bean.likeCount
                                            recyAdapter?.notifyItemChanged(position, 1)
                                        }
                                    }

                                })

                        }
                        // 评论
                        R.id.cbComment -> {
                            val postId = item?.id ?: return
                            toCommentPage(postId)

                        }

                        // 进入详情
                        R.id.cvItem,
                        R.id.tvDesc,
                        R.id.tvTags -> {
                            item?.run {
                                // goodsId 0 always sends this tap to the post detail screen, not
                                // the product screen.
                                toDetail(0, id)
                            }
                        }
                    }
                }
            }, R.id.cvItem, R.id.tvDesc, R.id.tvTags, R.id.cbLoveRight, R.id.cbComment, R.id.llUserInfo)
            val layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
            swipe_target.layoutManager = layoutManager
            swipe_target.adapter = recyAdapter
        } else {
            recyAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * 刷新操作
     */
    private fun resetData() {
        // Clears the existing list instead of replacing it, so the adapter, which holds this same
        // object, stays in step.
        if (datas == null)
            datas = ArrayList()
        else datas?.clear()
    }

    /**
     * 进入个人信息
     */
    private fun toUserInfo(data: Int?) {
        // A null user id is sent as 0.
        mPresenter?.toUserDetail(data ?: 0)
    }

    /**
     * 进入商品或帖子详情
     */
    private fun toDetail(goodsId: Int?, postId: Int?) {
        // A null or zero goodsId opens post detail with postId; any other value opens product
        // detail.
        if (goodsId == null || goodsId == 0) {
            val post = Intent(getActivity0(), PostDetailActivity::class.java)
            post.putExtra("postId", postId)
            startActivity(post)
        } else {
            val intent = Intent(getActivity0(), ProdDetailActivity::class.java)
            intent.putExtra("goodsId", goodsId)
            startActivity(intent)
        }
    }

    /**
     * 进入评论
     */
    private fun toCommentPage(integer: Int) {
        val intent = Intent(getActivity0(), CommentPostActivity::class.java)
        intent.putExtra("postId", integer)
        startActivity(intent)
    }


    override fun onResume() {
        super.onResume()
        // Each pending refresh flag gives one reload, with the dialog shown, when the fragment
        // comes back to the foreground.
        if (needToRefresh > 0) {
            needToRefresh--
            loadData(true, true)
        }
    }

    override fun refreshData(refresh: Boolean) {

    }

    /**
     * Returning true registers the fragment for EventBus, which eventRefresh needs to receive
     * events.
     */
    override fun registerEventBus(): Boolean = true

    /**
     * 动态刷新
     */
    @Subscribe
    fun eventRefresh(info: EventRefresh) {
        // Other refresh names are ignored. The flag is set to 1 rather than increased, so several
        // events before a resume still give a single reload.
        if (info.refresh == "refreshPost") {
            Logger.debug("刷新", info.name ?: "")
            needToRefresh = 1
        }
    }

    override fun onNetworkLazyLoad() {
    }

}
