/*
 * Shows the user's "like" messages as a paged list that supports pull-to-refresh, load-more,
 * deleting one entry, clearing them all, and opening a post or a user. getData records whether the
 * request starts over and asks the presenter for one page. The presenter answers through likeMe,
 * which adds the raw page to datasTemp and has the presenter convert the whole accumulation into
 * datas. setAdapter then builds the adapter once on that same datas list and afterwards only
 * notifies it. Callbacks from refreshLayout, the scroll listener and row clicks all lead back into
 * getData or into presenter requests.
 */
package com.talletor.ipole.ui.message

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.aspsine.swipetoloadlayout.OnLoadMoreListener
import com.aspsine.swipetoloadlayout.OnRefreshListener
import com.talletor.ipole.R
import com.talletor.ipole.presenter.LikeMessagePresenter
import com.talletor.ipole.base.BaseFragment
import com.talletor.ipole.base.BaseRecyAdapter
import com.talletor.ipole.base.BaseViewHolder
import com.talletor.ipole.bean.MsgListBean
import com.talletor.ipole.ui.message.interaction.LikeMeView
import com.talletor.ipole.ui.post.PostDetailActivity
import com.talletor.ipole.utils.DateFormatter
import com.talletor.ipole.utils.Logger
import com.talletor.ipole.utils.ToastHelper
import com.talletor.ipole.utils.UiUtils
import com.talletor.ipole.global.AppConfig
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.listener.ResultCallback
import kotlinx.android.synthetic.main.fragment_like_me.*

import java.io.Serializable

class LikeMeFragment : BaseFragment<LikeMeView, LikeMessagePresenter>(), LikeMeView {

    /**
     * Set by the latest getData call; likeMe reads it to decide whether a result replaces the list
     * or extends it.
     */
    private var pullDown: Boolean = false
    private var needDialog: Boolean = false
    private var recyAdapter: BaseRecyAdapter<MsgListBean>? = null
    /**
     * Next page to request: it is set to 1 on a pull-down and goes up by one after each non-empty
     * result.
     */
    private var page = 1
    /**
     * Converted rows shown by the adapter; stays null until the first result arrives, and the
     * adapter keeps a reference to this list object.
     */
    private var datas: ArrayList<MsgListBean>? = null
    /**
     * Raw items from every page loaded so far; the full set is converted again each time a page
     * arrives.
     */
    private var datasTemp: ArrayList<MsgListBean> = ArrayList()

    override fun loadPresenter(): LikeMessagePresenter {
        return LikeMessagePresenter()
    }

    override fun onClick(view: View) {
    }

    fun clearMsg() {
        // Nothing to clear, so only a toast is shown and no dialog opens.
        if (datas == null || datas!!.isEmpty()) {
            showToast(getString(R.string.you_have_emptied))
            return
        }
        Logger.error("清空消息", "赞")
        // The clear request is sent only after the user confirms, and a result code of 1 reloads
        // from page 1 with a dialog.
        showDialog(getString(R.string.prompt), getString(R.string.empty_info), View.OnClickListener {
            mPresenter?.requestCode("like", object : ResultCallback<Any> {
                override fun callBack(code: Int, result: Any?) {
                    if (code == 1) {
                        initData()
                    }
                }
            })
        })
    }

    override fun createView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflated layout is kept and returned again on later calls instead of being inflated
        // a second time.
        if (main_layout == null) {
            main_layout = inflater?.inflate(R.layout.fragment_like_me, container, false)
        }
        return main_layout
    }

    override fun onNetworkLazyLoad() {
    }

    override fun initView() {
        tvEmpty1.text = getString(R.string.no_such_message)
        tvEmpty2.visibility = View.GONE
        imgNoDataPic.setBackgroundResource(R.mipmap.no_data_pingrun)
    }

    override fun initData() {
        getData(true, true)
    }

    override fun initListener() {
        // Both refresh and load-more call swipe_target.toRight() before requesting; refresh starts
        // again at page 1 with no dialog.
        refreshLayout.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh() {
                swipe_target.toRight()
                getData(true, false)
            }
        })
        refreshLayout.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                //收缩
                swipe_target.toRight()
                getData(false, false)
            }
        })
        swipe_target.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (UiUtils.isScrolledToBottom(recyclerView)) {
                        // Load-more starts by itself only when the list stops at the bottom and
                        // holds more than 10 rows, so 10 rows do not trigger it but 11 do.
                        if (refreshLayout != null && datas?.size ?: 0 > 10) {
                            refreshLayout.isLoadingMore = true
                        }
                    }
                }
            }
        })
    }

    override fun requestFinish() {
        //网络请求完成
        if (refreshLayout != null) {
            refreshLayout.isRefreshing = false
        }
        if (refreshLayout != null) {
            refreshLayout.isLoadingMore = false
        }
    }

    override fun onPause() {
        super.onPause()
        swipe_target.toRight()
    }

    private fun getData(pullDown: Boolean, needDialog: Boolean) {
        this.pullDown = pullDown
        this.needDialog = needDialog
        // A pull-down starts over at page 1, and any other call requests the stored next page.
        if (pullDown) {
            page = 1
        }
        mPresenter?.loadLikeMessages("likeMe", page, needDialog)
    }

    override fun likeMe(data: List<MsgListBean>?) {
        // On a refresh, both lists are emptied before the new page is handled, so an empty refresh
        // leaves an empty list.
        if (pullDown) {
            datasTemp.clear()
            resetData()
        }
        if (data.isNullOrEmpty()) {
            // 已经加载完所有数据
            if (page > 1)
                ToastHelper.showMoreToast(getString(R.string.pushmsg_center_no_more_msg))
            else
                relEmpty.visibility = View.VISIBLE
            setAdapter()
            return
        }
        // Example: page 1 returns 15 items, so page becomes 2 and datasTemp holds 15. A load-more
        // returning 10 makes page 3, and all 25 are converted again.
        page++
        datasTemp.addAll(data)
        mPresenter?.convertMessages(datasTemp, object : KeyWordListener<List<MsgListBean>> {
            override fun accept(t: List<MsgListBean>) {
                // The list is cleared in place rather than replaced, so an adapter already built
                // on datas sees the new rows.
                resetData()
                datas?.addAll(t)
                relEmpty.visibility = View.GONE
                setAdapter()
            }
        })
    }

    private fun setAdapter() {
        // The adapter is created at the first non-empty result and reused after that, so later
        // loads only call notifyDataSetChanged.
        if (recyAdapter == null) {
            if (datas.isNullOrEmpty())
                return
            recyAdapter = object : BaseRecyAdapter<MsgListBean>(getContext0(), datas) {
                override fun getLayoutViewId(position: Int): Int {
                    // Value 0 maps to the like row layout and any other value to the title layout,
                    // which matches the types that getItemType returns.
                    return if (position != 0)
                        R.layout.item_msg_list_title
                    else
                        R.layout.item_like_me
                }

                override fun convert(holder: BaseViewHolder, data: MsgListBean, dataPosition: Int) {
                    val title = data.title
                    if (title.isNullOrEmpty()) {
                        // The top line is hidden when the entry just above is a title row.
                        holder.setVisibility(R.id.vLineTop, if (datas?.get(dataPosition - 1)?.title.orEmpty().isNotEmpty()) View.GONE else View.VISIBLE)
                        val llItem = holder.getView(2131296585) as LinearLayout
                        var params = llItem.layoutParams
                        // The row is made wider than the screen by dp70 while clMain fills exactly
                        // the screen width, so the extra part lies past the right edge.
                        params.width = swipe_target.getScreenWidth() + this@LikeMeFragment.getDimen_(R.dimen.dp70).toInt()
                        llItem.layoutParams = params
                        val clMain = holder.getView(R.id.clMain) as View
                        params = clMain.layoutParams
                        params.width = swipe_target.getScreenWidth()
                        clMain.layoutParams = params
                        val userName = data.userName.orEmpty()
                        val createTime = data.created
                        // A missing creation time is formatted as 0.
                        holder.setText(R.id.tvCreateTime, DateFormatter.formatRelativeTime(createTime ?: 0L, 0L))
                        holder.setText(R.id.tvContent, userName)
                        holder.setImage(context, AppConfig.toSafeString(data.userHeadPic), R.mipmap.icon_head_max, R.id.imgPic)
                        holder.setImage(context, AppConfig.toSafeString(data.postHeadPic), R.mipmap.header, R.id.imgPost)
                    } else {
                        holder.setVisibility(R.id.vLineTitle, if (dataPosition == 0) View.GONE else View.VISIBLE)
                        holder.setText(R.id.tvTitle, title)
                    }
                }

                override fun getItemType(pos: Int): Int {
                    // Entries with no title are type 0, the like rows; entries with a title are
                    // type 1, the header rows.
                    return if (datas?.get(pos)?.title.isNullOrEmpty())
                        0
                    else
                        1
                }

            }
            swipe_target.setHasFixedSize(true)
            swipe_target.setFocusable(false)
            swipe_target.setFocusableInTouchMode(false)
            swipe_target.adapter = recyAdapter
            recyAdapter?.setItemTypesInItem(0)
            // Clicks are reported only for the view ids listed after the lambda, and position
            // indexes into datas.
            recyAdapter?.setOnViewInItemClickListener({ v, position ->
                val item = datas?.get(position)
                when (v.getId()) {
                    R.id.llDel -> {
                        // 删除消息
                        val msgId = item?.msgId ?: 0
                        // The entry is removed locally only when the presenter reports code 1.
                        mPresenter?.requestDetail(msgId, object : ResultCallback<String> {
                            override fun callBack(code: Int, result: String?) {
                                // 删除成功返回1
                                if (code != 1) {
                                    return
                                }
                                swipe_target.toRight()
                                val time = item?.time ?: 0
                                datas?.removeAt(position)
                                // The item is also taken out of datasTemp so that a later
                                // load-more, which converts datasTemp again, does not bring it
                                // back.
                                item?.let { datasTemp.remove(it) }
                                recyAdapter?.notifyItemRemoved(position)
                                if (!datas.isNullOrEmpty()) {
                                    if (position < datas?.size ?: 0) {
                                        // The row that moved up into the removed position is
                                        // rebound so its top line reflects its new neighbour.
                                        recyAdapter?.notifyItemChanged(position)
                                    }
                                }
                                // The presenter gets the list, the deleted item's time and its
                                // position, and returns an index that is then removed, after which
                                // the whole list is refreshed.
                                mPresenter?.checkNewMessages(datas, time, position, object : KeyWordListener<Int> {
                                    override fun accept(t: Int) {
                                        datas?.removeAt(t)
                                        recyAdapter?.notifyDataSetChanged()
                                        if (datas.isNullOrEmpty()) {
                                            relEmpty.visibility = View.VISIBLE
                                        }
                                    }
                                })
                            }
                        })
                    }
                    2131296585 -> {
                        // 查看帖子详情
                        val intent1 = Intent(getActivity0() as Context, PostDetailActivity::class.java)
                        // The post id is sent as a Serializable extra under "postId".
                        intent1.putExtra("postId", item?.postId as Serializable?)
                        startActivity(intent1)
                    }
                    R.id.imgPic, R.id.tvContent -> {
                        // 查看用户详情
                        mPresenter?.toUserDetail(item?.userId ?: 0)
                    }
                }
            }, R.id.imgPic, R.id.tvContent, 2131296585, R.id.llDel)
        } else {
            recyAdapter?.notifyDataSetChanged()
        }
    }

    private fun resetData() {
        // The list is created only once and cleared in place afterwards, which keeps the adapter's
        // reference valid.
        if (datas == null)
            datas = ArrayList()
        else datas?.clear()
    }

    override fun refreshData(refresh: Boolean) {
    }

}
