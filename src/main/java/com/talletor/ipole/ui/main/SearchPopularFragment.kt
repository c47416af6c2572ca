/*
 * Shows a paged vertical list of Fashion entries, each with a "#name" title, post and follower
 * counts, a follow checkbox and up to four post thumbnails. Requests go from loadProdData to the
 * presenter's loadFashion with the key "homePopular". Results come back through backData, which
 * fills the shared fashions list and calls adapter to build or refresh the RecyclerView. The
 * fields pullDown and page carry state between those calls: a refresh resets page to 1 and makes
 * the next result replace the list, and each non-empty page advances page by one. Pull-to-refresh,
 * load-more at the bottom of the list, onResume after an EventRefresh, and initData all go through
 * loadProdData.
 */
package com.talletor.ipole.ui.main

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.aspsine.swipetoloadlayout.OnLoadMoreListener
import com.aspsine.swipetoloadlayout.OnRefreshListener
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout
import com.talletor.ipole.R
import com.talletor.ipole.base.BaseFragment
import com.talletor.ipole.base.BaseRecyAdapter
import com.talletor.ipole.base.BaseViewHolder
import com.talletor.ipole.bean.EventRefresh
import com.talletor.ipole.bean.Fashion
import com.talletor.ipole.global.AppConfig
import com.talletor.ipole.listener.ResultCallback
import com.talletor.ipole.presenter.HomePresenter
import com.talletor.ipole.ui.login.LoginFirstActivity
import com.talletor.ipole.ui.main.home.SearchTagView
import com.talletor.ipole.ui.post.PostDetailActivity
import com.talletor.ipole.ui.product.ProdDetailActivity
import com.talletor.ipole.ui.tags.TagDetailActivity
import com.talletor.ipole.utils.DecorationLine
import com.talletor.ipole.utils.ToastHelper
import com.talletor.ipole.utils.UiUtils
import com.talletor.ipole.widget.RectCardView

import java.io.Serializable

import org.greenrobot.eventbus.Subscribe

/**
 * Acts as the SearchTagView for HomePresenter and only consumes the "homePopular" results
 * delivered to backData.
 */
class SearchPopularFragment : BaseFragment<SearchTagView, HomePresenter>(), SearchTagView {

    /** The presenter reports home tags to SearchFragment; this tab shows none. */
    override fun searchHomeTag(tags: List<com.talletor.ipole.bean.SearchTag>?) {}

    /**
     * Stays null until the first refreshing result reaches resetData. The adapter is built on this
     * same list object, so it is cleared and filled in place rather than replaced.
     */
    private var fashions: ArrayList<Fashion>? = null

    /**
     * Created only once, in adapter(), and only when fashions holds data. An empty first page
     * therefore shows the empty view with no adapter attached.
     */
    private var recyPostAdapter: BaseRecyAdapter<Fashion>? = null
    /**
     * Set by loadProdData and cleared in backData after the list has been reset. While it is true,
     * load-more requests are dropped.
     */
    private var pullDown: Boolean = false//是否刷新
    private var needDialog: Boolean = false//是否加载进度条
    /**
     * The next page number sent to loadFashion. It starts at 1, is reset by a refresh and grows
     * only when a non-empty page arrives. For example, after two non-empty pages it is 3, so
     * onLoadMore then needs a logged-in user.
     */
    private var page = 1
    /**
     * Stays null until setListener is called. When set, it receives callBack(0, true) at the start
     * of each refresh.
     */
    private var codeDataListener: ResultCallback<Boolean>? = null

    override fun loadPresenter(): HomePresenter? {
        return HomePresenter()
    }

    fun setListener(codeDataListener: ResultCallback<Boolean>){
        this.codeDataListener=codeDataListener
    }
    /**
     * Inflates the layout only once and keeps it in main_layout, so later calls return the same
     * view hierarchy.
     */
    override fun createView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (main_layout == null) {
            main_layout = inflater?.inflate(R.layout.fragment_search_popular, container, false)
        }
        return main_layout
    }

    override fun registerEventBus(): Boolean {
        return true
    }


    override fun initView() {
        val refreshLayout = view!!.findViewById<SwipeToLoadLayout>(R.id.refreshLayout)
        // Load-more by gesture is switched off here; the scroll listener below switches it on and
        // starts it once the list settles at the bottom.
        refreshLayout.setLoadMoreEnabled(false)

    }

    /**
     * The first load is a refresh with no progress dialog, so page starts at 1 and the list is
     * built fresh.
     */
    public override fun initData() {
        loadProdData(true, false)
    }

    override fun initListener() {
        view!!.findViewById<SwipeToLoadLayout>(R.id.refreshLayout).setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh() {
                //下拉刷新
                loadProdData(true, false)
            }
        })
        view!!.findViewById<SwipeToLoadLayout>(R.id.refreshLayout).setOnLoadMoreListener(object : OnLoadMoreListener {
            // The first two pages load for anyone. Once page is above 2, a logged-out user, or a
            // missing presenter, gets the spinners stopped and LoginFirstActivity opened instead
            // of a request.
            override fun onLoadMore() {
                //上拉加载更多
                if (page > 2) {
                    if (mPresenter != null && mPresenter!!.isLogin()) {
                        loadProdData(false, false)//pullDown = false
                    } else {
                        requestFinish()
                        startActivity(Intent(getActivity0(), LoginFirstActivity::class.java))
                    }
                } else {
                    loadProdData(false, false)//pullDown = false
                }
            }
        })

        // Load-more is only triggered here: when scrolling comes to rest at the bottom of the
        // list, this listener enables load-more and puts the layout into its loading state.
        view!!.findViewById<RecyclerView>(R.id.swipe_target).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (UiUtils.isScrolledToBottom(recyclerView)) {
                        val refreshLayout = view!!.findViewById<SwipeToLoadLayout>(R.id.refreshLayout)
                        if (refreshLayout != null) {
                            refreshLayout.setLoadMoreEnabled(true)
                            refreshLayout.setLoadingMore(true)
                        }
                    }
                }
            }
        })
    }

    /**
     * Stops both the refresh and the load-more indicators. onLoadMore calls it before going to
     * login so that no spinner is left running.
     */
    override fun requestFinish() {
        view!!.findViewById<SwipeToLoadLayout>(R.id.refreshLayout)?.setRefreshing(false)
        view!!.findViewById<SwipeToLoadLayout>(R.id.refreshLayout)?.setLoadingMore(false)
    }

    /**
     * @param refresh 是否下拉刷新
     * @param dialog  是否加载进度条
     */
    private fun loadProdData(refresh: Boolean, dialog: Boolean) {
        // backData reads these flags; a load-more is not sent while a refresh is still pending.
        if (!refresh && pullDown) {
            // A dropped load-more must still clear the loading state that the scroll listener
            // started, or the spinner would stay on screen.
            view?.findViewById<SwipeToLoadLayout>(R.id.refreshLayout)?.setLoadingMore(false)
            return
        }
        // These flags describe the request now in flight; backData reads pullDown when the result
        // arrives.
        this.pullDown = refresh
        this.needDialog = dialog
        if (refresh) {
            // A refresh restarts paging. For example, after three non-empty pages page is 4, and a
            // refresh requests page 1 again.
            codeDataListener?.callBack(0,true)
            page = 1
        }
        // The "homePopular" key must match the check in backData, or the result is ignored.
        mPresenter?.loadFashion("homePopular",page,dialog)
    }

    override fun <T> backData(method_type: String, `object`: T) {
        // Null results and results for any other method type leave the list and page unchanged.
        if (`object` == null) {
            return
        }
        if (method_type == "homePopular") {
            val datas = `object` as List<Fashion>
            // Only the first result after a refresh clears the list, so refreshed data replaces
            // the old rows while later pages append.
            if (pullDown) {
               resetData()
               pullDown = false
            }
            if (datas.isNotEmpty()) {
                view!!.findViewById<RelativeLayout>(R.id.relEmpty).visibility = View.GONE
                page++
                fashions?.addAll(datas)
            } else {
                // An empty page after earlier pages (page > 1) only shows a no-more toast. An
                // empty first page, including after a refresh, shows the empty view over the
                // cleared list.
                if (page > 1) {
                    val string = getString(R.string.pushmsg_center_no_more_msg)
                    ToastHelper.showMoreToast(string)
                } else {
                    view!!.findViewById<RelativeLayout>(R.id.relEmpty).visibility = View.VISIBLE
                }
            }
            // Runs for empty results too, so a list cleared by a refresh is redrawn.
            adapter()
        }

    }



    /**
     * Builds and attaches the adapter, layout manager, divider and click handling on the first
     * non-empty data. Later calls only notify the existing adapter.
     */
    private fun adapter() {
        if (recyPostAdapter == null) {
            if (fashions ==null||fashions!!.isEmpty()) return
            // Card margins: imgSize is the gap below each card and lineSize is the left and right
            // inset.
            val imgSize = getDimen_(R.dimen.dpf6).toInt()
            val lineSize = getDimen_(R.dimen.dpf1).toInt()
            recyPostAdapter = object : BaseRecyAdapter<Fashion>(getContext0(), fashions) {

                override fun getLayoutViewId(viewtype: Int): Int {
                    return R.layout.item_search_main
                }

                // Binds one Fashion to a card: a title, up to four thumbnails with badges, counts,
                // and the follow state.
                override fun convert(item: BaseViewHolder, entity: Fashion, position: Int) {
                    // Full-width cards with side margins; the last item in the current list gets
                    // no bottom gap.
                    item.getView<RectCardView>(R.id.cvItem).layoutParams= (LinearLayout.LayoutParams(-1,-2)).apply { leftMargin=lineSize; rightMargin=lineSize
                            bottomMargin=if(position==(fashions?.size?:0)-1) 0 else imgSize }
                    // Thumbnail slot i takes postVos[i] when it exists. Otherwise its values fall
                    // back to null, false and 0, so the badge is hidden and setImage gets an empty
                    // string with R.mipmap.morentupian.
                    val postVos = entity.postVos
                    val imgCount = postVos?.size?:0
                    val followCount = entity.fansNum?:0
                    val feeling = entity.name
                    val tvSign = StringBuilder("#")
                            .append(feeling?:"").toString()

                    val postProduct1 = if (imgCount > 0) postVos?.get(0) else null
                    val isMore1 = postProduct1?.morePic?:false//是否多图
                    val productId = postProduct1?.goodsId?:0//是否上架商品
                    val label1 = AppConfig.toSafeText(postProduct1?.headPics)
                    // The same checkbox serves as two badges. When goodsId is 0, it is shown
                    // checked for a multi-picture post and hidden otherwise. When goodsId is
                    // non-zero, it is shown unchecked.
                    if (productId == 0){
                        if (isMore1) {
                            item.setChecked(R.id.cbLabel1, true)
                            item.setVisibility(R.id.cbLabel1, View.VISIBLE)
                        } else {
                            item.setVisibility(R.id.cbLabel1, View.GONE)
                        }
                    } else{
                        item.setChecked(R.id.cbLabel1, false)
                        item.setVisibility(R.id.cbLabel1, View.VISIBLE)
                    }
                    item.setImage(context,label1 ?: "", R.mipmap.morentupian, R.id.imgPic1);

                    // The second slot uses the same badge rules with index 1.
                    val postProduct2 = if (imgCount > 1) postVos?.get(1) else null
                    val isMore2 = postProduct2?.morePic?:false//是否多图
                    val productId2 = postProduct2?.goodsId?:0//是否上架商品
                    val label2 = AppConfig.toSafeText(postProduct2?.headPics)
                    if (productId2 == 0) {
                        if (isMore2) {
                            item.setChecked(R.id.cbLabel2, true)
                            item.setVisibility(R.id.cbLabel2, View.VISIBLE)
                        } else {
                            item.setVisibility(R.id.cbLabel2, View.GONE)
                        }
                    } else{
                        item.setChecked(R.id.cbLabel2, false)
                        item.setVisibility(R.id.cbLabel2, View.VISIBLE)
                    }
                    item.setImage(context,label2
                            ?: "", R.mipmap.morentupian, R.id.imgPic2);

                    // The third slot uses the same badge rules with index 2.
                    val postProduct3 = if (imgCount > 2) postVos?.get(2) else null
                    val isMore3 = postProduct3?.morePic?:false//是否多图
                    val productId3 = postProduct3?.goodsId?:0//是否上架商品
                    val label3 = AppConfig.toSafeText(postProduct3?.headPics)
                    if (productId3 == 0) {
                        if (isMore3) {
                            item.setChecked(R.id.cbLabel3, true)
                            item.setVisibility(R.id.cbLabel3, View.VISIBLE)
                        } else {
                            item.setVisibility(R.id.cbLabel3, View.GONE)
                        }
                    } else{
                        item.setChecked(R.id.cbLabel3, false)
                        item.setVisibility(R.id.cbLabel3, View.VISIBLE)
                    }
                    item.setImage(context,label3
                            ?: "", R.mipmap.morentupian, R.id.imgPic3);

                    // The fourth slot uses the same badge rules with index 3.
                    val postProduct4 = if (imgCount > 3) postVos?.get(3) else null
                    val isMore4 = postProduct4?.morePic?:false//是否多图
                    val productId4 = postProduct4?.goodsId?:0//是否上架商品
                    val label4 = AppConfig.toSafeText(postProduct4?.headPics)
                    if (productId4 == 0) {
                        if (isMore4) {
                            item.setChecked(R.id.cbLabel4, true)
                            item.setVisibility(R.id.cbLabel4, View.VISIBLE)
                        } else {
                            item.setVisibility(R.id.cbLabel4, View.GONE)
                        }
                    } else{
                        item.setChecked(R.id.cbLabel4, false)
                        item.setVisibility(R.id.cbLabel4, View.VISIBLE)
                    }
                    item.setImage(context,label4
                            ?: "", R.mipmap.morentupian, R.id.imgPic4);

                    // Example: with postNum 12 and fansNum 3, the text is the posts string, then
                    // ",", then the follow string. With fansNum 0, the follower part is left out.
                    val tvNumStr = StringBuilder(getString(R.string.number_of_posts1, entity.postNum ?: 0))
                    if (followCount > 0) {
                        tvNumStr.append(",").append(getString(R.string.number_of_follow, followCount))
                    }
                    item.setText(R.id.tvName,tvSign)
                    // Only the value 1 counts as followed; any other value or null shows the box
                    // unchecked.
                    val isFollow = entity.isFollow==1
                    item.setChecked(R.id.cbFollow, isFollow)
                    item.setText(R.id.tvContent, tvNumStr)
                }
            }
            // Adds an item decoration with the dp2 size, passed to DecorationLine along with the
            // other fixed arguments shown.
            val itemSize = getDimen_(R.dimen.dp2).toInt()
            val manager = LinearLayoutManager(getContext0())
            manager.orientation = LinearLayoutManager.VERTICAL
            view!!.findViewById<RecyclerView>(R.id.swipe_target).layoutManager = manager
            view!!.findViewById<RecyclerView>(R.id.swipe_target).addItemDecoration(DecorationLine(getContext0(), 0, 0, itemSize, 0, 0, 0, false, true))
            view!!.findViewById<RecyclerView>(R.id.swipe_target).setHasFixedSize(true)
            view!!.findViewById<RecyclerView>(R.id.swipe_target).setAdapter(recyPostAdapter)
            // Clicks are routed only for the six view ids listed after this object. The position
            // indexes fashions, which is the adapter's own list.
            recyPostAdapter?.setOnViewInItemClickListener(object : BaseRecyAdapter.OnItemChildClickListener {
                override fun onItemChildClick(view: View, position: Int) {
                    val entity = fashions?.get(position) ?:return
                    val postVos = entity.postVos?:return
                    when (view.id) {
                        R.id.cbFollow -> {
                            // Entries with no id or an id of 0 ignore follow clicks. The click has
                            // already toggled the box, so checked is the state being requested.
                            val fashionId = entity.id?:return
                            if(fashionId==0) return
                            val cbBox = view as CheckBox
                            val checked = cbBox.isChecked
                            //是否关注
                            mPresenter?.toggleFavorite(fashionId,"tag",checked,object :ResultCallback<String>{
                                override fun callBack(code: Int, t: String?) {
                                    // When code is 1 the counts are updated locally without
                                    // reloading. For example, fansNum 5 becomes 6 on follow or 4
                                    // on unfollow, and only this row is rebound.
                                    if (code == 1) {
                                        //刷新列表
                                        val followCount = entity.fansNum?:0
                                        if (checked) {
                                            entity.isFollow = 1
                                            entity.fansNum=followCount + 1
                                        } else {
                                            entity.isFollow = 0
                                            entity.fansNum=followCount - 1
                                        }
                                        recyPostAdapter?.notifyItemChanged(position, 1)
                                    } else {
                                        // On any other code the box is set back to its state
                                        // before the click.
                                        cbBox.isChecked = !checked
                                    }
                                }
                            })

                        }
                        // Opens the tag screen with the entry id, which is passed even when it is
                        // null.
                        R.id.llSignDetail -> {
                            val fashionId = entity.id
                            val intent = Intent(getContext0(), TagDetailActivity::class.java)
                            intent.putExtra("tagId", fashionId as Serializable?)
                            startActivity(intent)
                        }
                        // Each thumbnail click opens detail only when a post exists at that slot's
                        // index, and an entry without postVos does nothing.
                        R.id.imgPic1 -> {
                            val postVos = entity.postVos
                            if(postVos==null||postVos.isEmpty()) return
                            if (postVos.isNotEmpty()) {
                                val postEntity = entity.postVos?.get(0)?:return
                                toDetail(postEntity.goodsId, postEntity.id)
                            }
                        }
                        R.id.imgPic2 -> if (postVos.size> 1) {
                            val postEntity = entity.postVos?.get(1)?:return
                            toDetail(postEntity.goodsId, postEntity.id)
                        }

                        R.id.imgPic3 -> if (postVos.size> 2) {
                            val postEntity = entity.postVos?.get(2)?:return
                            toDetail(postEntity.goodsId, postEntity.id)
                        }

                        R.id.imgPic4 -> if (postVos.size> 3) {
                            val postEntity = entity.postVos?.get(3)?:return
                            toDetail(postEntity.goodsId, postEntity.id)
                        }
                    }
                }
            }, R.id.imgPic1, R.id.imgPic2, R.id.imgPic3, R.id.imgPic4, R.id.llSignDetail, R.id.cbFollow)
        } else {
            // The adapter already holds fashions, so a notify is enough to show appended or
            // cleared rows.
            recyPostAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Clears the list in place when it exists, because the adapter keeps a reference to this same
     * list object.
     */
    private fun resetData() {
        if (fashions == null) {
            fashions = ArrayList()
        } else {
            fashions?.clear()
        }
    }

    override fun refreshData(refresh: Boolean) {}


    /**
     * A goodsId of null or 0 opens the post screen with postId; any other value opens the product
     * screen. For example, goodsId 0 with postId 42 goes to PostDetailActivity.
     */
    private fun toDetail(productId: Int?, postId: Int?) {
        if (productId == null||productId==0) {
            val intent = Intent(getActivity0(), PostDetailActivity::class.java)
            intent.putExtra("postId", postId as Serializable?)
            startActivity(intent)
        } else {
            val intent = Intent(getActivity0(), ProdDetailActivity::class.java)
            intent.putExtra("goodsId", productId)
            startActivity(intent)
        }
    }

    /**
     * Uses up one pending refresh request set by eventRefresh, so the reload happens when the
     * screen is shown again rather than while it is in the background.
     */
    override fun onResume() {
        super.onResume()
        if (needToRefresh > 0) {
            needToRefresh--
            loadProdData(true, false)
        }
    }

    override fun onClick(v: View?) {
    }


    /**
     * Only the "refreshUserInfo" event marks a refresh; the reload itself waits for onResume.
     */
    @Subscribe
    fun eventRefresh(eventRefresh: EventRefresh) {
        if (eventRefresh.refresh == "refreshUserInfo") {
            needToRefresh = 1
        }
    }


    override fun onNetworkLazyLoad() {
    }
}
