/*
 * Shows a paged, searchable list of the topic tags a user follows, loaded through FollowPresenter
 * and rendered with a BaseRecyAdapter that has a search header. Every load goes through
 * loadProdData or followSearch, which set the shared page, pullDown and keyWord state; the
 * presenter answers in backData, which clears or appends to datas and then calls prodAdapter to
 * build or refresh the list. The adapter and header are built once, on the first non-empty result,
 * and later results only notify it. Row clicks either toggle following through the presenter, open
 * a post editor with the tag preselected, or open the tag's detail screen.
 */
package com.talletor.ipole.ui.shop

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.aspsine.swipetoloadlayout.OnLoadMoreListener
import com.aspsine.swipetoloadlayout.OnRefreshListener
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout
import com.talletor.ipole.R
import com.talletor.ipole.presenter.FollowPresenter
import com.talletor.ipole.base.BaseFragment
import com.talletor.ipole.base.BaseRecyAdapter
import com.talletor.ipole.base.BaseView
import com.talletor.ipole.base.BaseViewHolder
import com.talletor.ipole.bean.EventRefresh
import com.talletor.ipole.bean.FollowBean
import com.talletor.ipole.bean.Tags
import com.talletor.ipole.global.AppConfig
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.listener.ResultCallback
import com.talletor.ipole.ui.post.PubPostActivity
import com.talletor.ipole.ui.tags.TagDetailActivity
import com.talletor.ipole.utils.DecorationLine_follow
import com.talletor.ipole.utils.ToastHelper
import com.talletor.ipole.utils.UiUtils

import java.io.Serializable

import org.greenrobot.eventbus.Subscribe

class FollowTopicTagFragment : BaseFragment<BaseView, FollowPresenter>() {
    override fun refreshData(refresh: Boolean) {
        // Skipped until the view exists, since loading touches views found through its view.
        if (isViewCreated && refresh) {
            loadProdData(true, false)
        }
    }

    /**
     * Stays null until prodAdapter sees a non-empty datas, so neither the list nor the search
     * header exists before the first non-empty page.
     */
    private var recyAdapter: BaseRecyAdapter<FollowBean>? = null
    /**
     * Created by resetData on the first pull-down result; it is the same list handed to the
     * adapter, so changes to it show after a notify call.
     */
    private var datas: ArrayList<FollowBean>? = null
    private var userId: Int? = 0
    private var isMe = false

    override fun onClick(view: View) {}

    override fun registerEventBus(): Boolean {
        return true
    }

    /**
     * Only sets a flag here; the reload itself waits for onResume, so an event that arrives while
     * the fragment is hidden still causes one reload later.
     */
    @Subscribe
    fun eventRefresh(info: EventRefresh) {
        if ("refreshUserInfo" == info.refresh) {
            needToRefresh = 1
        }
    }

    override fun loadPresenter(): FollowPresenter {
        return FollowPresenter()
    }

    /**
     * Inflates the layout once and keeps it in main_layout, so recreating the view returns the
     * same view tree with its adapter and listeners.
     */
    override fun createView(inflater: LayoutInflater?, group: ViewGroup?, bundle: Bundle?): View {
        if (main_layout == null) {
            main_layout = inflater?.inflate(R.layout.fragment_popular, group, false)
        }
        return main_layout!!
    }

    override fun initView() {
        view!!.findViewById<TextView>(R.id.tvEmpty1)
            .setText(getString(R.string.the_topic_of_concern_is_empty))
        view!!.findViewById<TextView>(R.id.tvEmpty2)
            .setText(getString(R.string.pay_more_attention_to_topics))
        // A missing argument or missing bundle both give 0.
        userId = arguments?.getInt("userId", 0) ?: 0
        // When mPresenter is null the right side is null and isMe is false, so the follow checkbox
        // can appear on rows.
        isMe = userId == mPresenter?.userId
    }

    override fun initData() {
        loadProdData(true, true)
    }

    override fun initListener() {
        view!!.findViewById<SwipeToLoadLayout>(R.id.refreshLayout).setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh() {
                loadProdData(true, false)
            }
        })

        view!!.findViewById<SwipeToLoadLayout>(R.id.refreshLayout).setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                loadProdData(false, false)
            }
        })

        // When scrolling stops with the list at its bottom, this switches the layout into its
        // load-more state, so reaching the end has the same effect as pulling up.
        view!!.findViewById<RecyclerView>(R.id.swipe_target).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (UiUtils.isScrolledToBottom(recyclerView)) {
                        if (view!!.findViewById<SwipeToLoadLayout>(R.id.refreshLayout) != null) {
                            val swipeToLoadLayout = view!!.findViewById<SwipeToLoadLayout>(R.id.refreshLayout)
                            swipeToLoadLayout.isLoadingMore = true
                        }
                    }
                }
            }
        })
    }

    /**
     * Clears both indicators whichever one started the request, since the method does not know
     * which gesture started it.
     */
    override fun requestFinish() {
        view!!.findViewById<SwipeToLoadLayout>(R.id.refreshLayout)?.isRefreshing = false
        view!!.findViewById<SwipeToLoadLayout>(R.id.refreshLayout)?.isLoadingMore = false
    }

    /**
     * page is the next page to request: 1 after a pull-down or a search, and one higher after each
     * non-empty result.
     */
    private var page = 1
    private var pullDown = false
    private var needDialog = false;
    private var keyWord = ""
    /**
     * The pullDown flag stored here is read later in backData to decide whether the old rows are
     * dropped before the new ones are added.
     */
    private fun loadProdData(pullDown: Boolean, needDialog: Boolean) {
        this.pullDown = pullDown
        this.needDialog = needDialog
        if (pullDown) {
            page = 1
        }
        if (userId != null) mPresenter?.loadFollows("followTag", userId!!, keyWord, page, needDialog)
    }

    @Synchronized
    override fun <T> backData(methodType: String, o: T) {
        when (methodType) {
            "followTag" -> {
                // Clearing happens only when the reply arrives, so the old rows stay visible while
                // a refresh or search is in progress.
                if (pullDown) {
                    resetData()
                }
                val arrayList: ArrayList<FollowBean> = o as ArrayList<FollowBean>
                // Example: the first load asks for page 1; a non-empty reply moves page to 2, and
                // the next load-more asks for page 2. If that reply is empty, page is still 2, so
                // a no-more toast is shown instead of the empty view.
                if (arrayList.isNotEmpty()) {
                    page++
                    datas?.addAll(arrayList)
                    view!!.findViewById<LinearLayout>(R.id.relEmpty).visibility = View.GONE
                } else {
                    if (page > 1) {
                        ToastHelper.showMoreToast(getString(R.string.pushmsg_center_no_more_msg))
                    } else {
                        view!!.findViewById<LinearLayout>(R.id.relEmpty).visibility = View.VISIBLE
                    }
                }
                // Called for empty replies too, so a list that was just cleared by a pull-down is
                // redrawn empty.
                prodAdapter()
            }
        }
    }

    private fun prodAdapter() {
        if (recyAdapter == null) {
            // With no rows yet, nothing is built, and a later non-empty reply builds the adapter
            // instead.
            if (datas == null || datas!!.isEmpty()) return
            recyAdapter = object : BaseRecyAdapter<FollowBean>(getContext0(), datas) {
                public override fun convert(viewHolder: BaseViewHolder, entity: FollowBean, position: Int) {
                    val url: String = AppConfig.toSafeString(entity.headPic)
                    val tagId = entity.id
                    val tagName = entity.name ?: ""
                    // A missing postNum shows as 0, e.g. 0 followed by the posts label.
                    val stringNum = (entity.postNum ?: 0).toString() + getString(R.string.number_of_posts)
                    viewHolder.setText(R.id.tvTitle, "#$tagName")
                    viewHolder.setText(R.id.tvContent, stringNum)
                    viewHolder.setImage(context, url, R.mipmap.header, R.id.ivImg)
                    // On the user's own list both follow controls are hidden. On someone else's
                    // list only cbFollow is shown, and only for tags that have an id.
                    if (isMe) {
                        viewHolder.setVisibility(R.id.cbFollow1, View.GONE)
                        viewHolder.setVisibility(R.id.cbFollow, View.GONE)
                    } else {
                        viewHolder.setVisibility(R.id.cbFollow1, View.GONE)
                        if (tagId == null) {
                            viewHolder.setVisibility(R.id.cbFollow, View.GONE)
                        } else {
                            viewHolder.setVisibility(R.id.cbFollow, View.VISIBLE)
                            val hasF = entity.hasFollowed
                            viewHolder.setChecked(R.id.cbFollow, hasF ?: false)
                        }
                    }
                }

                override fun getLayoutViewId(position: Int): Int {
                    return R.layout.item_follow_topic
                }
            }
            recyAdapter?.setOnViewInItemClickListener(object : BaseRecyAdapter.OnItemChildClickListener {
                override fun onItemChildClick(v: View, position: Int) {
                    if (datas == null) return
                    // position indexes datas directly, while the redraw below adds one for the
                    // header.
                    val bean: FollowBean = datas!![position] ?: return
                    when (v.id) {
                        R.id.cbFollow -> {
                            val tagId: Int = bean.id ?: 0
                            // Tags without an id map to 0 and are ignored.
                            if (tagId > 0) {
                                val hasF = bean.hasFollowed == true
                                // Asks for the opposite of the current state. Example: hasFollowed
                                // false sends true; a result of 1 stores true, any other result
                                // keeps false, and the row is redrawn either way.
                                mPresenter?.fetchByTarget(tagId, "tag", !hasF, object : ResultCallback<String> {
                                    override fun callBack(i: Int, o: String?) {
                                        onResult(i, o as String?)
                                    }

                                    fun onResult(i: Int, s: String?) {
                                        var hasF = hasF
                                        hasF = if (i == 1) !hasF else hasF
                                        bean.hasFollowed = hasF
                                        // the header view shifts item positions by one
                                        recyAdapter?.notifyItemChanged(position + 1, 1)
                                    }
                                })
                            }
                        }
                        R.id.cbFollow1 -> {
                            // Builds a one-tag, preselected list and passes it with flag 2 to
                            // PubPostActivity.
                            val tags = ArrayList<Tags>()
                            val tag = Tags()
                            tag.id = bean.id
                            tag.name = bean.name
                            tag.selected = true
                            tags.add(tag)
                            val intent = Intent(getActivity0() as Context?, PubPostActivity::class.java)
                            intent.putExtra("upDateFlag", 2)
                            intent.putExtra("tags", tags as Serializable?)
                            startActivity(intent)
                        }
                        // Opens the detail screen for this tag id; ids of 0 or missing do nothing.
                        2131296585 -> {
                            val tagId: Int = bean.id ?: 0
                            if (tagId > 0) {
                                val intent = Intent(getContext0(), TagDetailActivity::class.java)
                                intent.putExtra("tagId", tagId)
                                startActivity(intent)
                            }
                        }
                    }
                }
            }, 2131296585, R.id.cbFollow, R.id.cbFollow1)
            // The header is inflated with the refresh layout as parent but not attached, so it
            // only takes that parent's layout params. The local name hides the fragment's view,
            // which is why later lines use this.view.
            var view: View = LayoutInflater.from(getContext0()).inflate(R.layout.item_follow_search, view!!.findViewById(R.id.refreshLayout), false)
            var mEtSearch: EditText = view.findViewById<EditText>(R.id.search_box)
            var mTvSearch: TextView? = view.findViewById<TextView>(R.id.tvSearch)
            // Search from the keyboard and from the button both trim the text and call
            // followSearch.
            UiUtils.setOnSearchListener(mEtSearch, object : KeyWordListener<EditText> {
                override fun accept(data: EditText) {
                    val keyW = mEtSearch.text.toString().trim()
                    followSearch(keyW)
                    hideSoftKeyboard()
                }
            })
            mTvSearch?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    hideSoftKeyboard()
                    val keyW = mEtSearch.text.toString().trim()
                    followSearch(keyW)
                }
            })
            recyAdapter!!.addHeaderView(view)
            val dp = getDimen_(R.dimen.dp60).toInt()
            val layoutManager = LinearLayoutManager(getContext0())
            // The decoration, fixed size, layout manager and adapter are set only once, inside the
            // one-time build branch.
            this.view!!.findViewById<RecyclerView>(R.id.swipe_target).addItemDecoration(DecorationLine_follow(getContext0(), dp, 0, 1, R.color.c_white, R.color.c_white, R.color.c_dddddd, false, false))
            this.view!!.findViewById<RecyclerView>(R.id.swipe_target).setHasFixedSize(true)
            this.view!!.findViewById<RecyclerView>(R.id.swipe_target).layoutManager = layoutManager
            this.view!!.findViewById<RecyclerView>(R.id.swipe_target).adapter = recyAdapter
        } else {
            // Later replies only notify, because datas is the list the adapter already holds.
            recyAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Clears in place rather than replacing the list, so the adapter keeps seeing the same list
     * object.
     */
    private fun resetData() {
        if (datas == null) {
            datas = ArrayList()
        } else datas!!.clear()
    }

    /**
     * Starts at page 1 with pullDown set, so the reply replaces the rows. keyWord is stored, so
     * later refreshes and load-mores keep using this search text; an empty text reloads with an
     * empty keyword.
     */
    private fun followSearch(keyW: String) {
        page = 1
        pullDown = true
        keyWord = keyW
        if (userId != null) mPresenter?.loadFollows("followTag", userId!!, keyW, page, true)
    }

    override fun onNetworkLazyLoad() {}

    override fun onResume() {
        super.onResume()
        // Counts down by one, so each refresh event causes at most one reload on resume.
        if (needToRefresh > 0) {
            needToRefresh--
            loadProdData(true, false)
        }
    }
}
