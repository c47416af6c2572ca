/*
 * Runs a two-column home feed of posts, with two full-width user rows mixed in, and reloads it
 * when shown again, on pull-down and after certain bus events. A reload asks the presenter for the
 * user block. Its reply in userHome refills the followed and recommended user lists and then
 * requests page 1 of posts. homeProd appends each page to homeDatas, adds the header row on page 1
 * and the recommended-user row on page 2, and advances page. The post adapter is built once and
 * only notified afterwards. The two horizontal user adapters are built lazily, once their
 * RecyclerViews have been captured while those rows are bound.
 */
package com.talletor.ipole.ui.main

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.CardView
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.aspsine.swipetoloadlayout.OnLoadMoreListener
import com.aspsine.swipetoloadlayout.OnRefreshListener
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout
import com.talletor.base.ext.setTextWithWidth
import com.talletor.base.ext.setVisible
import com.talletor.ipole.R
import com.talletor.ipole.base.BaseFragment
import com.talletor.ipole.base.BaseRecyAdapter
import com.talletor.ipole.base.BaseViewHolder
import com.talletor.ipole.bean.EventRefresh
import com.talletor.ipole.bean.HomeBean
import com.talletor.ipole.bean.HomeUserBean
import com.talletor.ipole.bean.HomeUserListBean
import com.talletor.ipole.bean.LikeBean
import com.talletor.ipole.global.AppConfig
import com.talletor.ipole.global.MyApplication
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.listener.ResultCallback
import com.talletor.ipole.presenter.MainPresenter
import com.talletor.ipole.ui.login.LoginFirstActivity
import com.talletor.ipole.ui.main.home.HomeView
import com.talletor.ipole.ui.post.PostDetailActivity
import com.talletor.ipole.ui.post.PubPostActivity
import com.talletor.ipole.utils.Logger
import com.talletor.ipole.utils.ToastHelper
import com.talletor.ipole.utils.UiUtils
import com.talletor.ipole.widget.HorizontalRecyclerView
import com.talletor.ipole.widget.PrettyImageView

import org.greenrobot.eventbus.Subscribe

class HomeIndexFragment: BaseFragment<HomeView,MainPresenter>(),HomeView{

    /**
     * Set by every loadProdData call; when true, homeProd empties homeDatas before appending, so a
     * reload replaces the feed instead of extending it.
     */
    private var pullDown: Boolean = false
    /**
     * Followed users for the header row; when logged in, index 0 holds an entry for the current
     * user added in userHome. Once created it is refilled in place with clear(), so the same list
     * object stays in the field.
     */
    var myFollowUsers: ArrayList<HomeUserListBean>? = null
    private var recommendUsers: ArrayList<HomeUserListBean>? = null
    private var recyAdapter: BaseRecyAdapter<HomeUserListBean>? = null
    private var recyUserAdapter: BaseRecyAdapter<HomeUserListBean>? = null
    private var homeRecyAdapter: BaseRecyAdapter<HomeBean>? = null
    /**
     * Feed rows in display order: flagItem 1 is the header row, 2 the recommended-user row, any
     * other value a post. Stays null until the first pull-down load calls resetData.
     */
    var homeDatas: ArrayList<HomeBean>? = null
    /**
     * A value of 1 selects the titles meant for logged-in users; it is forced to 0 whenever the
     * presenter reports no login.
     */
    var logged: Int = 0
    /**
     * Both are set only while the matching full-width row is bound in prodAdapter; userAdapter and
     * comUserAdapter return early while they are null.
     */
    var recyclerComUser: HorizontalRecyclerView? = null
    var recyclerUser: HorizontalRecyclerView? = null
    /**
     * Adapter position where the recommended-user row is inserted when page 2 arrives, and the
     * boundary used by the post index mapping in prodAdapter.
     */
    private val displayPosition: Int = 15
    /**
     * Next page to request: reset to 1 on pull-down and advanced by one after each non-empty page,
     * so a load-more asks for the page after the last one shown.
     */
    private var page: Int = 1

    override fun refreshData(visible: Boolean) {}

    override fun onNetworkLazyLoad() {
    }

    /**
     * Coming back from hidden reloads users and page 1 of posts, with isFromCreate false.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) loadUserHome(false)
    }

    override fun loadPresenter(): MainPresenter {
       return MainPresenter()
    }

    override fun createView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflates only once and keeps the view in main_layout, so later createView calls return
        // the same inflated hierarchy.
        if (main_layout==null){
            main_layout=inflater?.inflate(R.layout.fragment_home_index,container,false)
        }
        return main_layout
    }

    override fun initView() {
        val ipoleLayoutManager= GridLayoutManager(getContext0(), 2)
        // Header and recommended-user rows (flagItem 1 or 2) span both columns; posts, and
        // positions with no row, take one. For [header, post, post] the spans are 2, 1, 1, so the
        // two posts share a row.
        ipoleLayoutManager.spanSizeLookup=object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                val flagItem=homeDatas?.get(position)?.flagItem?:0
                return if(flagItem==1|| flagItem==2) 2 else 1
            }
        }
        view!!.findViewById<RecyclerView>(R.id.swipe_target).setHasFixedSize(true)
        view!!.findViewById<RecyclerView>(R.id.swipe_target).layoutManager=ipoleLayoutManager
    }

    override fun initData() {
        loadUserHome(true)
    }

    /**
     * Each reload also asks the presenter to check for an app update; the user-block reply arrives
     * in userHome, which then starts the post request.
     */
    private fun loadUserHome(isFromCreate:Boolean){
        mPresenter?.checkUpdate("updateApp")
        mPresenter?.loadUserHome(isFromCreate)
    }

    override fun initListener() {
        // Pull-down reloads the user block as well as posts, since userHome always chains into a
        // page-1 post load.
        view!!.findViewById<SwipeToLoadLayout>(R.id.refreshLayout).setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh() {
                loadUserHome(false)
            }
        })
        // Load-more passes pullDown false, so homeProd appends the current page to the existing
        // rows.
        view!!.findViewById<SwipeToLoadLayout>(R.id.refreshLayout).setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                loadProdData(false,false)
            }
        })
        view!!.findViewById<RecyclerView>(R.id.swipe_target).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Reaching the bottom while idle puts the layout into its loading-more state, the
            // state whose listener above requests the next page.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE && UiUtils.isScrolledToBottom(
                        recyclerView
                    ) && view!!.findViewById<SwipeToLoadLayout>(R.id.refreshLayout) != null
                ) {
                    view!!.findViewById<SwipeToLoadLayout>(R.id.refreshLayout).isLoadingMore = true
                }
            }
        })
    }

    /**
     * Ends both the refresh and the load-more indicators, whichever request just finished.
     */
    override fun requestFinish() {
        view!!.findViewById<SwipeToLoadLayout>(R.id.refreshLayout)?.isRefreshing=false
        view!!.findViewById<SwipeToLoadLayout>(R.id.refreshLayout)?.isLoadingMore=false
    }

    override fun userHome(userBean: HomeUserBean?, isFromCreate: Boolean) {
        Logger.error("张三1","======1======$isFromCreate")
        // A null bean skips both user lists but still falls through to the page-1 post load below.
        userBean?.let {
            logged=if (mPresenter?.isLogin() == true) {
                userBean.logged?:0
            } else 0
            val follow=userBean.follow
            val recommend=userBean.recommend
            // Each list is refreshed only when the reply carries it; a null follow or recommend
            // list leaves the previous contents in place.
            follow?.let { f->
                if (myFollowUsers == null) {
                    myFollowUsers = ArrayList()
                } else myFollowUsers?.clear()
                // Prepends the current user, built from the presenter's userId and userIcon, so
                // the follow row starts with the self entry that opens the post composer.
                if(mPresenter?.isLogin()==true){
                    val userBean=HomeUserListBean()
                    userBean.userId=mPresenter?.userId
                    userBean.userName=mPresenter?.token
                    userBean.headPic=mPresenter?.userIcon
                    myFollowUsers?.add(userBean)
                }
                myFollowUsers?.addAll(f)
                // On the first load this returns early, because recyclerUser is only set once the
                // header row is bound; the binding in prodAdapter calls it again.
                userAdapter()
            }
            recommend?.let { r->
                if (recommendUsers==null){
                    recommendUsers= ArrayList()
                }else recommendUsers?.clear()
                recommendUsers?.addAll(r)
                comUserAdapter()
            }
        }
        // Always restarts posts from page 1 with pullDown set, so a reload replaces the feed.
        loadProdData(true,isFromCreate)
    }

    /**
     * isPullDown true forces page back to 1; false reuses the current page, which homeProd has
     * already advanced past the last page shown.
     */
    private fun loadProdData(isPullDown:Boolean,isFromCreate: Boolean){
        pullDown=isPullDown
        if(pullDown)page=1
        mPresenter?.loadHomeList(page,isFromCreate)

    }

    override fun homeProd(listBeans: List<HomeBean>?) {
        // A null result changes nothing, not even the pull-down clearing, whereas an empty list
        // clears on pull-down and then reports that there is no data.
        if (listBeans==null) return
        if(pullDown)resetData()
        if(!listBeans.isNullOrEmpty()){
            // The header row is added only before the posts of page 1, so it always sits at
            // position 0.
            if(page==1){
                val homeBean=HomeBean()
                homeBean.flagItem =1
                homeDatas?.add(homeBean)
            }
            homeDatas?.addAll(listBeans)
            // Page 2 inserts the recommended-user row at position 15 only if the list is already
            // longer than that. For example, 20 posts on page 1 give 21 rows and 20 more give 41,
            // so the row goes to position 15 and later posts shift down by one. With 10 plus 4
            // posts there are 15 rows, so nothing is inserted.
            if(page==2){
                val size=homeDatas?.size?:0
                val homeBean=HomeBean()
                homeBean.flagItem =2
                if(size>displayPosition)homeDatas?.add(displayPosition,homeBean)
            }
            page++
            val relEmpty = view!!.findViewById<RelativeLayout>(R.id.relEmpty)
            relEmpty.visibility=View.GONE
        }else{
            // An empty later page only toasts that there is no more; an empty first page shows the
            // empty view, and after a pull-down the rows are already cleared.
            if(page>1) ToastHelper.showMoreToast(getString(R.string.pushmsg_center_no_more_msg))
            else{
                val relEmpty = view!!.findViewById<RelativeLayout>(R.id.relEmpty)
                relEmpty.visibility=View.VISIBLE
            }
        }
        // Runs even when nothing was added, so a pull-down that cleared the rows also reaches the
        // adapter.
        prodAdapter()
        Logger.error("张三2","======2======")
    }

    private fun prodAdapter(){
        // The adapter is built the first time there are rows, so an empty first load builds none
        // and a later non-empty load does; after that, every change is pushed with
        // notifyDataSetChanged.
        if(homeRecyAdapter==null||homeDatas==null){
            if(homeDatas.isNullOrEmpty())return
            // Pixel sizes read once and captured by every bind: text width, card height, top gap,
            // column margin and bottom gap.
            val wordWidth = this@HomeIndexFragment.getDimen_(R.dimen.dp153).toInt()
            val height = this@HomeIndexFragment.getDimen_(R.dimen.dp338).toInt()
            val top = this@HomeIndexFragment.getDimen_(R.dimen.dpf6).toInt()
            val clcMargin = this@HomeIndexFragment.getDimen_(R.dimen.dp6).toInt()
            val vLineWidth = this@HomeIndexFragment.getDimen_(R.dimen.dp2).toInt()
            val recyAdapter = object : BaseRecyAdapter<HomeBean>(getContext0(), homeDatas) {
                override fun convert(h: BaseViewHolder, data: HomeBean, position: Int) {
                    val typeItem = data.flagItem
                    when(typeItem){
                        // The header row hands its horizontal RecyclerView to the fragment and
                        // then calls userAdapter, which can only build the follow adapter once
                        // this field is set.
                        1->{
                            this@HomeIndexFragment.recyclerUser=h.getView(R.id.recyclerViewUser) as HorizontalRecyclerView
                            val llYourFriend=h.getView(R.id.llYourFriend) as LinearLayout
                            val tvFriendTitle=h.getView(R.id.tvFriendTitle) as TextView
                            tvFriendTitle.text=getString(if(logged==1) R.string.your_friend else R.string.recommended_friend)
                            // The whole friends section is hidden when the follow list is empty.
                            llYourFriend.setVisible(!myFollowUsers.isNullOrEmpty())
                            userAdapter()
                        }
                        // Same hand-off for the recommended-user row; its view-all link opens the
                        // full user list when logged in and the login screen otherwise.
                        2->{
                            this@HomeIndexFragment.recyclerComUser=h.getView(R.id.recyclerComUser) as HorizontalRecyclerView
                            val tvUserTitle = h.getView(R.id.tvUserTitle) as TextView
                            val tvViewAll = h.getView(R.id.tvViewAll) as TextView
                            tvUserTitle.text=getString(if(logged==1) R.string.recommended_user else R.string.new_user)
                            tvViewAll.setOnClickListener {
                                if(mPresenter?.isLogin()==true) startActivity(Intent(getActivity0(),MoreUserActivity::class.java))
                                else startActivity(Intent(getActivity0(),LoginFirstActivity::class.java))
                            }
                            comUserAdapter()
                        }
                        else -> {
                            // Maps the adapter position to the post's own index for column parity.
                            // Positions 1..15 sit after the header only, so 1 is subtracted. Later
                            // positions sit after the block at 15 once it is inserted, so 2 is subtracted. For
                            // example, position 1 gives index 0 and position 16 gives index 14,
                            // both with a start margin.
                            val index = if (position < displayPosition + 1 || homeDatas?.getOrNull(displayPosition)?.flagItem != 2) (position-1) else (position-2)
                            val containerView = h.getView(R.id.cvItem) as CardView
                            val imgProd = h.getView(R.id.imgProd) as PrettyImageView
                            // Full-width card in its column at a fixed height. Even indices get
                            // the start margin and odd ones the end margin, so the margin falls on
                            // the outer side of each column.
                            val clcItem = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
                            if(index %2==0){
                                clcItem.marginStart = clcMargin
                            } else {
                                clcItem.marginEnd = clcMargin
                            }
                            clcItem.topMargin = top
                            clcItem.bottomMargin = vLineWidth
                            containerView.layoutParams = clcItem
                            val headPic = data.headPic
                            val commonFriends = data.commonFriends?:0
                            // The description is set plainly and then again through
                            // setTextWithWidth, limited to the dp153 width.
                            h.setText(R.id.tvWord,data.desc.orEmpty())
                            (h.getView(R.id.tvWord) as TextView).setTextWithWidth(data.desc.orEmpty(), wordWidth)
                            h.setText(R.id.tvName,data.userName.orEmpty())
                            h.setText(R.id.tvFriend, getString(R.string.comment_follow_info,commonFriends))
                            h.setChecked(R.id.tvLike, data.state==1)
                            h.setText(R.id.tvLike, (data.likeCount?:0).toString())
                            // The common-friends line shows only when the count is non-zero; a
                            // null count is read as 0.
                            h.setVisibility(R.id.tvFriend,if(commonFriends==0) View.GONE else View.VISIBLE)
                            // Posts without a head picture get a random colour background instead
                            // of an image.
                            if (headPic.isNullOrEmpty()) {
                                imgProd.setBackgroundResource(UiUtils.getRandomColor(context!!))
                            } else {
                                h.setImage(context,AppConfig.toSafeValue(headPic),R.id.imgProd)
                            }
                            h.setImage(context,AppConfig.toSafeString(data.userheadPic),R.mipmap.icon_head_min,R.id.ivHead)
                        }
                    }
                }

                // The item type is the row's flagItem, so 1 and 2 pick the two user-row layouts.
                // Any other value, including a null flagItem read as 0, picks the post layout.
                override fun getItemType(position: Int): Int {
                    return homeDatas?.get(position)?.flagItem?:0
                }

                override fun getLayoutViewId(itemType: Int): Int {
                    return when(itemType){
                        1-> R.layout.view_recom_user
                        2-> R.layout.layout_recommend_user
                        else->R.layout.item_main_prod
                    }
                }
            }
            homeRecyAdapter=recyAdapter
            recyAdapter.setItemTypesInItem(0)
            // Child clicks are routed only for the three ids passed after the listener: the image,
            // the user-info area and the like box.
            recyAdapter.setOnViewInItemClickListener(object : BaseRecyAdapter.OnItemChildClickListener{
                override fun onItemChildClick(view: View, position: Int) {
                    val data=homeDatas?.get(position)
                    when(view.id){
                        R.id.tvLike->{
                            data?:return
                            // isChecked at this point is taken as the requested like state and is
                            // sent to the presenter with the row's postId.
                            val checkBox=view as CheckBox
                            val boolean=checkBox.isChecked
                            val userId=data.postId?:return
                            mPresenter?.loadLikeStatus(userId, boolean, object : ResultCallback<LikeBean> {
                                override fun callBack(backType: Int, data1: LikeBean?) {
                                    data1 as LikeBean?
                                    handleLikeResult(backType,data1)
                                }

                                fun handleLikeResult(backType: Int, data1: LikeBean?) {
                                    // backType 1 keeps the requested state and any other value
                                    // reverts it. For example, tapping an unliked post requests
                                    // true; a backType of 0 sets the box back to false and state
                                    // to 0.
                                    val state: Boolean = if (backType == 1) boolean
                                    else !boolean
                                    checkBox.isChecked = state
                                    data.state=if (state) 1 else 0
                                    // The like count and the partial rebind with payload 1 happen
                                    // only when the callback carries a LikeBean; otherwise only
                                    // the box and data.state change.
                                    data1?.let {
                                        data.likeCount=data1.likeCount
                                        homeRecyAdapter?.notifyItemChanged(position,1)
                                    }
                                }
                            })
                        }
                        R.id.imgProd->{
                            val postId=data?.postId
                            if(postId!=null){
                                val intent = Intent(getActivity0(), PostDetailActivity::class.java)
                                intent.putExtra("postId", postId)
                                startActivity(intent)
                            }
                        }
                        R.id.clUserInfo->{
                            // A missing or non-positive userId opens nothing.
                            val userId=data?.userId?:0
                            if(userId>0) mPresenter?.toUserDetail(userId)
                        }
                    }
                }

            },R.id.imgProd,R.id.clUserInfo,R.id.tvLike)
            // Keeps the feed list from taking focus; this is applied once, when the adapter is
            // first attached.
            view!!.findViewById<RecyclerView>(R.id.swipe_target).isFocusable = false
            view!!.findViewById<RecyclerView>(R.id.swipe_target).isFocusableInTouchMode = false
            view!!.findViewById<RecyclerView>(R.id.swipe_target).adapter=recyAdapter
        }else homeRecyAdapter?.notifyDataSetChanged()
    }

    /**
     * Creates the list on first use and clears it afterwards, so homeDatas keeps the same instance
     * across reloads.
     */
    private fun resetData(){
        if(homeDatas==null)homeDatas=ArrayList()
        else homeDatas?.clear()
    }

    /**
     * Builds the horizontal follow adapter once the list has entries and recyclerUser has been set
     * by binding the header row; later calls only notify. It is called from userHome and from that
     * binding, and whichever call finds both ready builds it.
     */
    fun userAdapter(){

        if(recyAdapter==null){
            if(myFollowUsers.isNullOrEmpty()||recyclerUser==null)return
            val tvNameWidth = this@HomeIndexFragment.getDimen_(R.dimen.dp70).toInt()
            val recyAdapter = object : BaseRecyAdapter<HomeUserListBean>(getContext0(), myFollowUsers) {
                override fun convert(h: BaseViewHolder, bean: HomeUserListBean, position: Int) {
                    val newFlag = bean.newPost?:false
                    val userName = h.getView(R.id.tvName) as TextView
                    userName.setTextWithWidth(bean.userName.orEmpty(), tvNameWidth)
                    h.setVisibility(R.id.imgHadNews, if(newFlag)View.VISIBLE else View.INVISIBLE)
                    h.setImage(context, AppConfig.toSafeString(bean.headPic), R.mipmap.icon_head_max,R.id.imgUserIcon)
                    // The publish icon marks only the self entry: a non-zero userId equal to the
                    // presenter's.
                    if(bean.userId!=0&&bean.userId== mPresenter?.userId) h.setVisibility(R.id.imgPub,View.VISIBLE)
                        else h.setVisibility(R.id.imgPub,View.GONE)
                }
                override fun getLayoutViewId(viewType: Int): Int {
                    return R.layout.item_recom_user
                }
            }
            recyAdapter.setOnViewInItemClickListener(object : BaseRecyAdapter.OnItemChildClickListener {
                override fun onItemChildClick(view: View, position: Int) {
                    val bean=myFollowUsers?.get(position)
                    bean?.let {bean1->
                        if (view.id == R.id.llUserItem){
                            // Tapping the self entry opens the post composer with upDateFlag 0
                            // once runDelayedAfterCountdown with 300 calls back; the Boolean
                            // passed in is not used.
                            if(bean1.userId== mPresenter?.userId){
                                mPresenter?.runDelayedAfterCountdown(300, object : KeyWordListener<Boolean> {
                                    override fun accept(t: Boolean) {
                                        openPubPost(t as Boolean)
                                    }

                                    fun openPubPost(isFromCreate: Boolean) {
                                        val intent = Intent(getActivity0(), PubPostActivity::class.java)
                                        intent.putExtra("upDateFlag", 0)
                                        startActivity(intent)
                                    }
                                })
                            }
                            else{
                                // Any other user opens that user's page first; the reorder below
                                // runs a second later.
                                toDetailPage(bean1)
                                // Moves the user to the end of the list once the new post has been seen
                                MyApplication.postDelayed2(Runnable {
                                    // Adding to the end before removing keeps position pointing at
                                    // the tapped entry. For example, [self, A, B] with A tapped at
                                    // 1 becomes [self, A, B, A] and then [self, B, A]. Users with
                                    // no new post stay where they are.
                                    if (bean1.newPost==true){
                                        bean1.newPost= false
                                        myFollowUsers?.add(bean1)
                                        myFollowUsers?.removeAt(position)
                                        recyAdapter.notifyDataSetChanged()
                                    }
                                },1000)
                            }
                        }
                    }
                }
            },R.id.llUserItem)
            val linearLayoutManager = LinearLayoutManager(context)
            linearLayoutManager.orientation= RecyclerView.HORIZONTAL
            recyclerUser?.setHasFixedSize(true)
            recyclerUser?.layoutManager=linearLayoutManager
            recyclerUser?.isFocusable = false
            recyclerUser?.isFocusableInTouchMode = false
            recyclerUser?.adapter=recyAdapter
            this.recyAdapter=recyAdapter
        }else recyAdapter?.notifyDataSetChanged()
    }

    /**
     * Builds the horizontal recommended-user adapter under the same conditions as userAdapter,
     * with recyclerComUser set when the full-width row is bound; later calls only notify.
     */
    fun comUserAdapter() {
        if(recyUserAdapter==null){
            if(recommendUsers.isNullOrEmpty()||recyclerComUser==null)return
            val width = this@HomeIndexFragment.getDimen_(R.dimen.dp140).toInt()
            val height = this@HomeIndexFragment.getDimen_(R.dimen.dp195).toInt()
            val marginTop = 0
            val marginFirst = this@HomeIndexFragment.getDimen_(R.dimen.dp10).toInt()
            val margin = this@HomeIndexFragment.getDimen_(R.dimen.dp5).toInt()
            val recyAdapter = object : BaseRecyAdapter<HomeUserListBean>(getContext0(), recommendUsers) {
                override fun convert(h: BaseViewHolder, data: HomeUserListBean, position: Int) {
                    val commonFriends = data.num?:0
                    val cardView = h.getView(R.id.myCardView) as CardView
                    val clcItem = FrameLayout.LayoutParams(width, height)
                    clcItem.bottomMargin = marginTop
                    // The first card gets a marginFirst start, the last a margin start plus a
                    // marginFirst end, and the rest a margin start. A single user matches only the
                    // first branch, so it gets no end margin.
                    if(position== 0){ clcItem.marginStart = marginFirst}
                    else if (position == (recommendUsers?.size?:0)-1) {
                        clcItem.marginStart = margin
                        clcItem.marginEnd = marginFirst
                    }else{ clcItem.marginStart = margin }
                    cardView.layoutParams = clcItem
                    h.setText(R.id.tvName,data.userName.orEmpty())
                    h.setImage(context, AppConfig.toSafeString(data.headPic), R.mipmap.home_nav_max, R.id.imgUserIcon)
                    h.setChecked(R.id.cbFollow,data.hasFollowed?:false)
                    // A zero or missing common-friend count shows the may-be-interested line
                    // instead of the count.
                    if (commonFriends == 0) {
                        h.setText(R.id.tvCommonFollow,getString(R.string.may_be_interested))
                    } else {
                        h.setText(R.id.tvCommonFollow,getString(R.string.comment_follow_info,commonFriends))
                    }
                }
                override fun getLayoutViewId(viewType: Int): Int {
                    return R.layout.item_recommend_user
                }
            }
            recyAdapter.setOnViewInItemClickListener(object : BaseRecyAdapter.OnItemChildClickListener {
                override fun onItemChildClick(view: View, i: Int) {
                    val userBean=recommendUsers?.get(i)
                    userBean?.let {data->
                        when(view.id){
                            R.id.cbFollow->{
                                // A missing userId is sent to the presenter as 0.
                                val userId = data.userId?:0 //关注
                                val userFollow = view.findViewById<CheckBox>(R.id.cbFollow)
                                val boolean = userFollow.isChecked
                                mPresenter?.requestTargetData(userId, "user", boolean, object : ResultCallback<String> {
                                    override fun callBack(backType: Int, data1: String?) {
                                        handleFollowResult(backType,data1 as String?)
                                    }

                                    fun handleFollowResult(backType: Int, data1: String?) {
                                        // Same rule as for likes: backType 1 keeps the box's new
                                        // state and anything else reverts it. The label and
                                        // hasFollowed then follow the final state.
                                        val state = if (backType == 1) boolean
                                           else !boolean
                                        userFollow.text = if (state) getString(R.string.has_been_concerned)
                                        else getString(R.string.follow_info)
                                        userFollow.isChecked = state
                                        data.hasFollowed=state
                                    }
                                })
                            }
                            R.id.myCardView->{
                                // Clears the new-post flag and rebinds that card before opening
                                // the user's page.
                                data.newPost=false
                                recyUserAdapter?.notifyItemChanged(i)
                                toDetailPage(data)
                            }
                            else -> {}
                        }
                    }
                }

            }, R.id.myCardView,  R.id.cbFollow)
            val linearLayoutManager = LinearLayoutManager(context)
            linearLayoutManager.orientation= RecyclerView.HORIZONTAL
            recyclerComUser?.setHasFixedSize(true)
            recyclerComUser?.isFocusable = false
            recyclerComUser?.isFocusableInTouchMode = false
            recyclerComUser?.layoutManager=linearLayoutManager
            recyclerComUser?.adapter=recyAdapter
            recyUserAdapter=recyAdapter
        }else recyUserAdapter?.notifyDataSetChanged()
    }

    /**
     * Sends userId and authorId to the presenter, each as 0 when missing, also for a null bean.
     */
    private fun toDetailPage(userBean: HomeUserListBean?) {
        val authorId = userBean?.authorId
        val userId = userBean?.userId
        mPresenter?.toUserDetail(userId?:0, authorId?:0)
    }

    /**
     * Hands update installation over to the presenter.
     */
    fun installApk(){
        mPresenter?.installUpdate()
    }

    override fun onClick(v: View?) {}

    /**
     * A pending flag set by eventRefresh causes one reload with isFromCreate true and is then
     * decremented. Several events before one resume still give a single reload, because each one
     * sets the flag to 1.
     */
    override fun onResume() {
        super.onResume()
        if(needToRefresh>0){
            needToRefresh--
            loadUserHome(true)
        }
    }

    /**
     * Most events only mark a refresh for the next onResume instead of reloading now; the upgrade
     * payload is the exception and checks for an update at once.
     */
    @Subscribe
    fun eventRefresh(info: EventRefresh) {
        // The three refresh keys and a code of 1 each set the flag to 1, so repeated events never
        // add up.
        info.refresh?.let { refresh->
            if(refresh== "refreshPost"||refresh== "refreshUserInfo"||refresh== "exitAccount") {
                Logger.debug("刷新", refresh)
                needToRefresh=1
            }
        }
        if(info.code==1) {
            Logger.debug("fromPage", info.name)
            needToRefresh=1
        }
        // The push service posts whole payloads that start with "ipole_upgrade".
        if (info.refresh.startsWith("ipole_upgrade", ignoreCase = true)) {
            mPresenter?.checkUpdate("updateApp")
        }
    }

    override fun registerEventBus(): Boolean=true

}
