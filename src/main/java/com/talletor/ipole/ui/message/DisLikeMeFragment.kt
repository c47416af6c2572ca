/*
 * Shows a paged list of "disliked you" messages that the user can refresh, page through, clear or
 * delete one by one. getData records whether this is a refresh and which page to ask for, and
 * MessagePresenter2 answers through unLikeMe. There the raw pages pile up in datasTemp and pass
 * through dispatchMessageList, whose returned list replaces the contents of datas. setAdapter then
 * builds the adapter once, on first non-empty data, and afterwards only refreshes it. Rows whose
 * title is non-empty render as section headers and all others as swipeable message rows, so datas,
 * datasTemp and page must stay in step across loads and deletions.
 */
package com.talletor.ipole.ui.message

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout
import com.talletor.ipole.R
import com.talletor.ipole.base.BaseFragment
import com.talletor.ipole.base.BaseRecyAdapter
import com.talletor.ipole.base.BaseViewHolder
import com.talletor.ipole.bean.MsgListBean
import com.talletor.ipole.global.AppConfig
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.listener.ResultCallback
import com.talletor.ipole.presenter.MessagePresenter2
import com.talletor.ipole.ui.message.interaction.UnLikeMeView
import com.talletor.ipole.ui.post.PostDetailActivity
import com.talletor.ipole.utils.DateFormatter
import com.talletor.ipole.utils.Logger
import com.talletor.ipole.utils.ToastHelper
import com.talletor.ipole.utils.UiUtils
import com.talletor.ipole.widget.SwipeRecycler

/**
 * Holds the list state between lifecycle callbacks and the presenter's asynchronous replies.
 */
class DisLikeMeFragment : BaseFragment<UnLikeMeView, MessagePresenter2>(), UnLikeMeView {

    /**
     * Created lazily by setAdapter and bound to the datas list, so it stays null until a non-empty
     * result arrives.
     */
    private var recyAdapter: BaseRecyAdapter<MsgListBean>? = null
    /**
     * The list the adapter displays, with header rows mixed in; it stays null until resetData
     * first creates it.
     */
    private var datas: ArrayList<MsgListBean>? = null
    private var datasTemp: ArrayList<MsgListBean> = arrayListOf()  //为了添加标题， 临时集合

    /**
     * Remembers whether the pending request was a refresh, so unLikeMe knows to throw away earlier
     * rows.
     */
    private var pullDown = false
    /**
     * Next page to request: a refresh sets it to 1, and each non-empty reply moves it on, so after
     * two full pages it is 3.
     */
    private var page = 1
    override fun loadPresenter(): MessagePresenter2 {
        return MessagePresenter2()
    }

    /**
     * Tells the user the list is already empty if datas is null or empty; otherwise it asks for
     * confirmation and reloads from page one once the presenter reports success with 1.
     */
    fun clearMsg() {
        if (datas?.isNotEmpty() != true) {
            showToast(getString(R.string.you_have_emptied))
            return
        }
        Logger.error("清空消息", "踩")
        showDialog(getString(R.string.prompt), getString(R.string.empty_info), View.OnClickListener {
            mPresenter?.runOperation("unLike", object : ResultCallback<Any> {
                override fun callBack(result: Int, `object`: Any?) {
                    if (result == 1) {
                        //重新获取数据
                        initData()
                    }
                }
            })

        })
    }

    /**
     * Reuses main_layout if it was already inflated, so a recreated view keeps the same hierarchy.
     */
    override fun createView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (main_layout == null) {
            main_layout = inflater?.inflate(R.layout.fragment_dis_like_me, container, false)
        }
        return main_layout
    }

    /**
     * Customises the shared empty-state layout: one line of text, the second line hidden, and a
     * fixed image.
     */
    override fun initView() {
        //先将空页面设置的提示文字填补完整
        val tvEmpty1 = view!!.findViewById<TextView>(R.id.tvEmpty1)
        tvEmpty1.text = getString(R.string.no_such_message)
        val tvEmpty2 = view!!.findViewById<TextView>(R.id.tvEmpty2)
        tvEmpty2.visibility = View.GONE
        view!!.findViewById<ImageView>(R.id.imgNoDataPic).setBackgroundResource(R.mipmap.no_data_pingrun)

    }

    override fun onNetworkLazyLoad() {

    }

    override fun refreshData(refresh: Boolean) {

    }

    override fun initData() {
        getData(true, true)
    }

    override fun onClick(v: View) {

    }

    /**
     * Both gestures first collapse any swiped-open row, then load: a refresh starts again at page
     * one and a load-more asks for the current page, neither showing progress.
     */
    override fun initListener() {
        view!!.findViewById<SwipeToLoadLayout>(R.id.refreshLayout).setOnRefreshListener {
            //复位展开
            view!!.findViewById<SwipeRecycler>(R.id.swipe_target).toRight()
            getData(true, false)
        }
        view!!.findViewById<SwipeToLoadLayout>(R.id.refreshLayout).setOnLoadMoreListener {
            //复位展开
            view!!.findViewById<SwipeRecycler>(R.id.swipe_target).toRight()
            getData(false, false)
        }


        // Triggers load-more on its own when scrolling stops at the bottom, but only once more
        // than 10 rows are shown; with 10 or fewer nothing happens.
        view!!.findViewById<SwipeRecycler>(R.id.swipe_target).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (UiUtils.isScrolledToBottom(recyclerView)) {
                        if (view!!.findViewById<SwipeToLoadLayout>(R.id.refreshLayout) != null && (datas?.size ?: 0) > 10)
                            view!!.findViewById<SwipeToLoadLayout>(R.id.refreshLayout).isLoadingMore = true
                    }
                }
            }
        })
    }

    /**
     * Stops both the refresh and load-more indicators, whichever one was running.
     */
    override fun requestFinish() {
        if (view!!.findViewById<SwipeToLoadLayout>(R.id.refreshLayout) != null)
            view!!.findViewById<SwipeToLoadLayout>(R.id.refreshLayout).isRefreshing = false

        if (view!!.findViewById<SwipeToLoadLayout>(R.id.refreshLayout) != null) {
            view!!.findViewById<SwipeToLoadLayout>(R.id.refreshLayout).isLoadingMore = false
        }
    }

    /**
     * Collapses any swiped row so it is not left open when the screen comes back.
     */
    override fun onPause() {
        super.onPause()
        //复位展开
        view!!.findViewById<SwipeRecycler>(R.id.swipe_target).toRight()

    }

    /**
     * isShowPro is passed to the presenter unchanged.
     */
    private fun getData(isRefresh: Boolean, isShowPro: Boolean) {
        pullDown = isRefresh
        if (isRefresh)
            page = 1
        mPresenter?.loadUnLikeMessages(page, isShowPro)
    }

    /**
     * Handles each page reply; on an empty or null reply, page tells a later page (toast "no
     * more") apart from the first page (show empty layout).
     */
    override fun unLikeMe(result: List<MsgListBean>?) {
        // On a refresh, both lists are cleared before the new page is added, so old rows never mix
        // with new ones.
        if (pullDown) {
            datasTemp.clear()
            resetData()
        }
        if (result != null && result.isNotEmpty()) {
            // page moves on before the regrouping finishes, so the next load-more asks for the
            // following page.
            page++
            datasTemp.addAll(result)
            // The whole of datasTemp, not just the new page, is sent each time, so the returned
            // list always covers every page loaded so far.
            mPresenter?.dispatchMessageList(datasTemp, object : KeyWordListener<MutableList<MsgListBean>> {
                override fun accept(`object`: MutableList<MsgListBean>) {
                    val data = `object` as List<MsgListBean>
                    // Clears datas in place rather than replacing it, because the adapter still
                    // holds this same list.
                    resetData()
                    this@DisLikeMeFragment.datas?.addAll(data)

                    view!!.findViewById<LinearLayout>(R.id.relEmpty).visibility = View.GONE
                    setAdapter()
                }

            })

        } else {
            if (page > 1) {
                ToastHelper.showMoreToast(getString(R.string.pushmsg_center_no_more_msg))
            } else {
                view!!.findViewById<LinearLayout>(R.id.relEmpty).visibility = View.VISIBLE
            }
            setAdapter()

        }
    }

    /**
     * Does nothing while the adapter is missing and datas is empty; once built, the adapter only
     * gets notifyDataSetChanged.
     */
    private fun setAdapter() {
        if (recyAdapter == null) {
            if (datas != null && datas!!.isNotEmpty()) {
                recyAdapter = object : BaseRecyAdapter<MsgListBean>(getContext0(), datas) {
                    override fun convert(viewHolder: BaseViewHolder, entity: MsgListBean, dataPosition: Int) {

                        // A row with an empty title is a message; a non-empty title marks a header
                        // row.
                        if (entity.title.isEmpty()) {
                            //正常消息
                            val preTitle = this@DisLikeMeFragment.datas?.get(dataPosition - 1)?.title ?: ""
                            // Hides the message divider when the row just above is a header, which
                            // already separates the two.
                            viewHolder.setVisibility(R.id.vLine, if (preTitle.isNotEmpty()) View.GONE else View.VISIBLE)
                            val flDel = viewHolder.getView(R.id.container) as LinearLayout
                            val flParams = flDel.layoutParams
                            // Makes the row 70dp wider than the screen while the main content
                            // fills the screen exactly, so the extra 70dp lies past the right edge
                            // until the row is swiped.
                            flParams.width = this@DisLikeMeFragment.view!!.findViewById<SwipeRecycler>(R.id.swipe_target).getScreenWidth() + getDimen_(R.dimen.dp70).toInt()
                            flDel.layoutParams = flParams

                            val clMain = viewHolder.getView(R.id.clMain) as View

                            val clMainParam = clMain.layoutParams
                            clMainParam.width = this@DisLikeMeFragment.view!!.findViewById<SwipeRecycler>(R.id.swipe_target).getScreenWidth()
                            clMain.layoutParams = clMainParam

                            val nickName = entity.userName ?: ""
                            val action = getString(R.string.unlike_you)

                            viewHolder.setText(R.id.tvUserName, nickName)
                            viewHolder.setText(R.id.tvMsgTp, action)
                            viewHolder.setText(R.id.tvCreateTime, DateFormatter.formatRelativeTime(entity.created ?: 0, 0))

                            viewHolder.setImage(context, AppConfig.toSafeString(entity.userHeadPic), R.mipmap.icon_head_max, R.id.imgHead)
                            viewHolder.setImage(context, AppConfig.toSafeString(entity.postHeadPic), R.mipmap.header, R.id.imgPost)

                        } else {
                            //标题
                            viewHolder.setVisibility(R.id.vLineTitle, if (dataPosition == 0) View.GONE else View.VISIBLE)
                            viewHolder.setText(R.id.tvMsgTp, entity.title)
                        }

                    }

                    // View type 1 is a header and 0 is a message; getLayoutViewId maps these to
                    // the title and message layouts.
                    override fun getItemType(position: Int): Int {
                        val item = this@DisLikeMeFragment.datas?.get(position)
                        return if (item == null) 0 else {
                            if (item.title.isNotEmpty()) 1 else 0
                        }
                    }

                    override fun getLayoutViewId(viewType: Int): Int {
                        return if (viewType == 0) R.layout.item_like_me else R.layout.item_msg_list_title
                    }
                }

                view!!.findViewById<SwipeRecycler>(R.id.swipe_target).setHasFixedSize(true)
                view!!.findViewById<SwipeRecycler>(R.id.swipe_target).setFocusable(false)
                view!!.findViewById<SwipeRecycler>(R.id.swipe_target).setFocusableInTouchMode(false)
                view!!.findViewById<SwipeRecycler>(R.id.swipe_target).setAdapter(recyAdapter)

                recyAdapter?.setItemTypesInItem(0)
                // Clicks on the avatar or name open the user, the row body opens the post by
                // postId, and the delete area removes the message.
                recyAdapter!!.setOnViewInItemClickListener(object : BaseRecyAdapter.OnItemChildClickListener {
                    override fun onItemChildClick(view: View, position: Int) {
                        val item = datas?.get(position)
                        when (view.id) {
                            R.id.imgHead, R.id.tvUserName -> {
                                mPresenter?.toUserDetail(item?.userId ?: 0)
                            }
                            R.id.container -> {
                                with(getActivity0()) {
                                    val intent = Intent(this, PostDetailActivity::class.java)
                                    intent.putExtra("postId", item?.postId)
                                    this@DisLikeMeFragment.startActivity(intent)
                                }
                            }
                            R.id.llDel -> {
                                val msgId = item?.msgId ?: 0
                                // The local list is only changed after the presenter answers with
                                // 1.
                                mPresenter?.fetchDetail(msgId, object : ResultCallback<Any> {
                                    override fun callBack(result: Int, `object`: Any?) {
                                        if (result == 1) {
                                            this@DisLikeMeFragment.view!!.findViewById<SwipeRecycler>(R.id.swipe_target).toRight()
                                            val time = item?.time ?: 0
                                            // The item is also removed from datasTemp, so the next
                                            // load-more regrouping does not bring the deleted
                                            // message back.
                                            this@DisLikeMeFragment.datas?.removeAt(position)
                                            item?.let { datasTemp.remove(it) }
                                            recyAdapter?.notifyItemRemoved(position)
                                            if (this@DisLikeMeFragment.datas?.isNullOrEmpty() == false) {
                                                // Rebinds the row that moved into the removed slot,
                                                // since its divider depends on the row above it.
                                                if (position < (this@DisLikeMeFragment.datas?.size ?: 0)) {
                                                    recyAdapter?.notifyItemChanged(position)
                                                }
                                            }
                                            // The presenter returns one more index to remove from
                                            // datas, after which the whole list is redrawn and the
                                            // empty layout appears if no rows are left.
                                            mPresenter?.deleteMessages(this@DisLikeMeFragment.datas, time, position, object : KeyWordListener<Int> {
                                                override fun accept(obj: Int) {
                                                    val remove = (obj as Number).toInt()
                                                    this@DisLikeMeFragment.datas?.removeAt(remove)

                                                    recyAdapter?.notifyDataSetChanged()
                                                    if (this@DisLikeMeFragment.datas.isNullOrEmpty())
                                                        this@DisLikeMeFragment.view!!.findViewById<LinearLayout>(R.id.relEmpty).visibility = View.VISIBLE
                                                }
                                            })

                                        }
                                    }
                                })

                            }
                        }
                    }

                }, R.id.imgHead, R.id.tvUserName, R.id.container, R.id.llDel)
            }
        } else {
            recyAdapter?.notifyDataSetChanged()
        }
    }


    /**
     * Creates the list the first time and clears it in place after that, so any adapter bound to
     * it keeps working.
     */
    private fun resetData() {
        if (datas == null)
            datas = arrayListOf()
        else datas!!.clear()
    }

}
