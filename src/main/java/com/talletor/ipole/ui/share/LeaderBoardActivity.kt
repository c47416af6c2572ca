/*
 * Shows a ranking list from RankPresenter in a RecyclerView inside a SwipeToLoadLayout, above a
 * header row for the current user. The first load and pull-to-refresh both go through getData to
 * loadRank, and the presenter delivers rows to getRank. getRank clears and refills the one datas
 * list, toggles the empty view, and calls prodAdapter. prodAdapter builds the adapter and
 * RecyclerView setup once, then on later results only notifies it. requestFinish stops both swipe
 * indicators, and the rules dialog is built on first use and reused.
 */
package com.talletor.ipole.ui.share

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.aspsine.swipetoloadlayout.OnLoadMoreListener
import com.aspsine.swipetoloadlayout.OnRefreshListener
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout
import com.talletor.ipole.R
import com.talletor.ipole.base.BaseActivity
import com.talletor.ipole.base.BaseRecyAdapter
import com.talletor.ipole.base.BaseViewHolder
import com.talletor.ipole.bean.LeaderBoardBean
import com.talletor.ipole.global.AppConfig
import com.talletor.ipole.presenter.RankPresenter
import com.talletor.ipole.ui.share.contract.LeaderBoardView
import com.talletor.ipole.utils.DecorationLine
import com.talletor.ipole.utils.DialogBuilder
import com.talletor.ipole.utils.GlideUtils
import com.talletor.ipole.widget.PrettyImageView

class LeaderBoardActivity : BaseActivity<LeaderBoardView, RankPresenter>(), LeaderBoardView {

    override fun loadPresenter(): RankPresenter? {
        return RankPresenter()
    }

    /**
     * Null until the rules button is first tapped; later taps show the same instance.
     */
    private var dialog: DialogBuilder? = null
    /**
     * Created on the first result and afterwards cleared in place by resetData, so the reference
     * stays the same.
     */
    private var datas: ArrayList<LeaderBoardBean>? = null
    /**
     * Null means no non-empty result has arrived yet; prodAdapter uses this to choose between
     * building and notifying.
     */
    private var recyAdapter: BaseRecyAdapter<LeaderBoardBean>? = null

    override fun initView() {
        findViewById<TextView>(R.id.tvBarTitle).text = getString(R.string.leaderboard)
        findViewById<TextView>(R.id.tvRight).text = getString(R.string.rules_btn)
        findViewById<TextView>(R.id.tvEmpty1).visibility = View.GONE
        findViewById<TextView>(R.id.tvEmpty2).text = getString(R.string.no_data)
        // Load-more is switched off here, so reloads come from pull-to-refresh.
        findViewById<SwipeToLoadLayout>(R.id.refreshLayout).isLoadMoreEnabled = false
        // Header defaults are rank "0", the user's icon, the "my" label and count 0. They stay
        // until a row matching the current user is bound.
        findViewById<TextView>(R.id.tvSerialNumber).text = "0"
        GlideUtils.loadImageWithPlaceholder(getContext0(), mPresenter?.userIcon, R.mipmap.icon_head_min, findViewById<PrettyImageView>(R.id.pivUser))
        findViewById<TextView>(R.id.tvUserName).text = getString(R.string.my)
        findViewById<TextView>(R.id.tvPersonNum).text = getString(R.string.person_num, 0)
    }

    override fun initData() {
        // The first load passes true; both swipe listeners pass false.
        getData(true)
    }

    override fun initListener() {
        findViewById<TextView>(R.id.tvBack).setOnClickListener(this)
        findViewById<TextView>(R.id.tvRight).setOnClickListener(this)
        findViewById<SwipeToLoadLayout>(R.id.refreshLayout).setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh() {
                getData(false)
            }
        })
        findViewById<SwipeToLoadLayout>(R.id.refreshLayout).setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                getData(false)
            }
        })
    }

    /**
     * Both flags are cleared, so the indicator stops whichever gesture started the request.
     */
    override fun requestFinish() {
        findViewById<SwipeToLoadLayout>(R.id.refreshLayout)?.isRefreshing = false
        findViewById<SwipeToLoadLayout>(R.id.refreshLayout)?.isLoadingMore = false
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.tvBack -> finish()
            R.id.tvRight -> {//规则
                // Built only once; the listener is registered for imgClose and a raw id, and the
                // raw id's branch is empty.
                if (dialog == null) {
                    dialog = DialogBuilder(getContext0())
                            .setLayoutRes(R.layout.dialog_rules)
                            .setSize(R.dimen.dp293, R.dimen.dp305)
                            .setDimAmount(0.5f)
                            .setClickListener(View.OnClickListener { view ->
                                when (view.id) {
                                    2131296918 -> {
                                    }
                                }
                            }, R.id.imgClose, 2131296918)
                }
                dialog?.show()
            }
        }
    }

    private fun getData(isRefresh: Boolean) {
        mPresenter?.loadRank(isRefresh)
    }

    /**
     * Example: a first result of 3 rows fills datas and builds the adapter. A later null result
     * clears datas and shows the empty view, and notifying the existing adapter then empties the
     * list. If the very first result is empty, no adapter is built.
     */
    override fun getRank(listBean: List<LeaderBoardBean>?) {
        resetData()
        if (listBean == null || listBean.isEmpty()) {
            findViewById<LinearLayout>(R.id.relEmpty).visibility = View.VISIBLE
        } else {
            datas?.addAll(listBean)
            findViewById<LinearLayout>(R.id.relEmpty).visibility = View.GONE
        }
        prodAdapter()
    }

    private fun prodAdapter() {
        if (recyAdapter == null) {
            if (datas == null || datas!!.isEmpty()) {
                return
            }
            recyAdapter = object : BaseRecyAdapter<LeaderBoardBean>(getContext0(), datas) {
                override fun convert(viewHolder: BaseViewHolder, entity: LeaderBoardBean, position: Int) {
                    val url = AppConfig.toSafeText(entity.headPic)
                    // Missing fields fall back to -1, "" and 0, so a row with nulls still binds.
                    val userId = entity.userId ?: -1
                    val userName = entity.userName ?: ""
                    val availableNum = entity.availableNum ?: 0
                    // Rank is 1-based: position 0 shows "1", and position 4 shows "5".
                    val index = position + 1
                    viewHolder.setText(R.id.tvSerialNumber, index.toString())
                    viewHolder.setImage(context, url, R.mipmap.icon_head_min, R.id.pivUser)
                    viewHolder.setText(R.id.tvPersonNum, getString(R.string.person_num, availableNum))
                    // For the current user's row, the row shows the presenter's icon and the "my"
                    // label, and the header takes this rank and count. For example, a user at
                    // position 4 sets the header to "5".
                    if (userId == mPresenter?.userId) {
                        viewHolder.setImage(context, mPresenter?.userIcon, R.mipmap.icon_head_min, R.id.pivUser)
                        // The header changes during binding, so it updates when this row is bound,
                        // not when the data arrives.
                        findViewById<TextView>(R.id.tvSerialNumber).text = index.toString()
                        viewHolder.setText(R.id.tvUserName, getString(R.string.my))
                        findViewById<TextView>(R.id.tvPersonNum).text = getString(R.string.person_num, availableNum)
                    } else {
                        viewHolder.setText(R.id.tvUserName, userName)
                    }
                    // Ranks 1 to 3 get their own colors, and every other rank shares one; the else
                    // branch also resets the color on a reused holder.
                    when (index) {
                        1 -> viewHolder.setTextColor(context, R.id.tvSerialNumber, R.color.c_EABA4C)
                        2 -> viewHolder.setTextColor(context, R.id.tvSerialNumber, R.color.c_B8CBD1)
                        3 -> viewHolder.setTextColor(context, R.id.tvSerialNumber, R.color.c_EBA77A)
                        else -> viewHolder.setTextColor(context, R.id.tvSerialNumber, R.color.c_545454)
                    }
                }

                override fun getLayoutViewId(position: Int): Int {
                    return R.layout.item_leader_board
                }
            }
            val layoutManager = LinearLayoutManager(getContext0())
            // The divider and layout setup run only in the build branch, so repeated results do
            // not stack decorations.
            val paddingValue = getDimen_(R.dimen.dp10).toInt()
            findViewById<RecyclerView>(R.id.swipe_target).addItemDecoration(DecorationLine(getContext0(), paddingValue, paddingValue, 1,
                    R.color.c_white, R.color.c_white, R.color.c_cccccc, false, false))
            findViewById<RecyclerView>(R.id.swipe_target).setHasFixedSize(true) //固定尺寸大小
            findViewById<RecyclerView>(R.id.swipe_target).layoutManager = layoutManager
            findViewById<RecyclerView>(R.id.swipe_target).adapter = recyAdapter
        } else {
            // Only notifies; the rows come from getRank having just refilled datas.
            recyAdapter?.notifyDataSetChanged()
        }
    }

    private fun resetData() {
        // The list is created on the first call; later calls empty the same list.
        if (datas == null) datas = ArrayList()
        else datas?.clear()
    }

    override fun layoutResID(): Int = R.layout.activity_leader_board
}
