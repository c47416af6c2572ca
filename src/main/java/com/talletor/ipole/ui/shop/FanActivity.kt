/*
 * Shows a paged, searchable list of fans for the target given in the intent, loaded through
 * FanPresenter and delivered back to backData. getData and followSearch set page and the pullDown
 * flag before calling loadFans, and backData reads pullDown to decide whether the response
 * replaces or extends datas. prodAdapter builds the adapter and its search and share header the
 * first time datas holds items; after that it only notifies the adapter. A follow toggle goes
 * through fetchByTarget and posts a refreshUserInfo event, and eventRefresh turns that event or
 * refreshPost into needToRefresh, which onResume uses to reload page 1.
 */
package com.talletor.ipole.ui.shop

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.aspsine.swipetoloadlayout.OnLoadMoreListener
import com.aspsine.swipetoloadlayout.OnRefreshListener
import com.talletor.ipole.R
import com.talletor.ipole.base.BaseActivity
import com.talletor.ipole.base.BaseRecyAdapter
import com.talletor.ipole.base.BaseView
import com.talletor.ipole.base.BaseViewHolder
import com.talletor.ipole.bean.EventRefresh
import com.talletor.ipole.bean.FanBean
import com.talletor.ipole.global.AppConfig
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.listener.ResultCallback
import com.talletor.ipole.presenter.FanPresenter
import com.talletor.ipole.utils.Logger
import com.talletor.ipole.utils.ToastHelper
import com.talletor.ipole.utils.UiUtils
import kotlinx.android.synthetic.main.activity_fan.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class FanActivity : BaseActivity<BaseView, FanPresenter>() {
    private var targetType: String? = null
    private var targetId: Int? = null
    /**
     * Stays null until resetData runs for the first refresh response; the append in backData
     * relies on that having happened.
     */
    private var datas: ArrayList<FanBean>? = null
    private var recyAdapter: BaseRecyAdapter<FanBean>? = null
    /**
     * Next page to request: reset to 1 on refresh and raised only after a non-empty response.
     */
    private var page = 1
    /**
     * Last search term, passed again on every refresh and load-more so paging keeps the same
     * filter.
     */
    private var keyWord = ""


    override fun loadPresenter(): FanPresenter = FanPresenter()

    override fun initView() {
        tvBarTitle.text = getString(R.string.fan)
    }

    override fun initData() {
        // A missing extra or a null intent both give 0.
        targetId = intent?.getIntExtra("targetId", 0) ?: 0
        targetType = intent?.getStringExtra("targetType")
        // The first load is a refresh, so pullDown is set and the first response creates datas.
        getData(true, true)

    }

    override fun initListener() {
        tvBack.setOnClickListener(this)
        refreshLayout.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh() {
                getData(true, false)
            }
        })
        refreshLayout.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                getData(false, false)
            }
        })
        // Puts refreshLayout into its loading-more state once scrolling stops at the bottom of the
        // list.
        swipe_target.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE && UiUtils.isScrolledToBottom(recyclerView)) {
                    if (refreshLayout != null) {
                        refreshLayout.isLoadingMore = true
                    }
                }
            }
        })
    }

    /**
     * Clears both the refresh and load-more indicators after a request ends, whichever kind it
     * was.
     */
    override fun requestFinish() {
        if (refreshLayout != null) {
            refreshLayout.isRefreshing = false
        }
        if (refreshLayout != null) {
            refreshLayout.isLoadingMore = false
        }
    }

    override fun layoutResID(): Int = R.layout.activity_fan

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvBack -> {
                finish()
            }
        }
    }

    /**
     * True from sending a refresh until its response arrives; it blocks load-more meanwhile and
     * tells backData to clear the list before adding rows.
     */
    private var pullDown = false


    /**
     * Example: after two non-empty pages, page is 3, so a load-more asks for page 3 and a refresh
     * asks for page 1; lognDialog is passed on as loadFans' last argument.
     */
    private fun getData(refresh: Boolean, lognDialog: Boolean) {
        // A load-more is not sent while a refresh is still pending.
        if (!refresh && pullDown) {
            // No request is sent here, so the spinner is stopped directly.
            refreshLayout?.isLoadingMore = false
            return
        }
        pullDown = refresh
        if (refresh) {
            page = 1
        }
        mPresenter?.loadFans("followSearch", targetType, targetId, keyWord, page, lognDialog)
    }

    @Synchronized
    override fun <T> backData(method_type: String, data: T) {
        when (method_type) {
            "followSearch" -> {
                if (data == null) return
                // The cast assumes the presenter returns a list of FanBean for "followSearch".
                val ds = data as ArrayList<FanBean>
                // Clearing at response time keeps the old rows on screen until the new ones
                // arrive.
                if (pullDown) {
                    resetData()
                    pullDown = false
                }
                // Example: page 2 returns rows, so they are appended and page becomes 3; an empty
                // page 3 leaves page at 3 and shows the no-more toast; an empty page 1 shows the
                // empty view instead.
                if (!ds.isEmpty()) {
                    page++
                    datas!!.addAll(ds)
                    relEmpty.visibility = View.GONE
                } else {
                    if (page > 1) {
                        ToastHelper.showMoreToast(getString(R.string.pushmsg_center_no_more_msg))
                    } else {
                        relEmpty.visibility = View.VISIBLE
                    }
                }
                prodAdapter()
            }
        }
    }


    /**
     * While datas is empty no adapter is created, so an empty first result shows no header and no
     * search field; once created, the adapter is kept and only notified.
     */
    private fun prodAdapter() {
        if (recyAdapter == null) {
            if (datas == null || datas!!.isEmpty()) return
            recyAdapter = object : BaseRecyAdapter<FanBean>(getContext0(), datas) {

                override fun convert(holder: BaseViewHolder, data: FanBean, position: Int) {
                    val id = data.id
                    val viewBottom = holder.getView<View>(R.id.viewBottom)
                    val name = data.name ?: ""
                    val desc = data.desc ?: ""
                    holder.setText(R.id.tvName, name)
                    holder.setText(R.id.tvMessage, desc)
                    if (name.isEmpty()) {
                        holder.setVisibility(R.id.tvName, View.GONE)
                    } else {
                        holder.setVisibility(R.id.tvName, View.VISIBLE)
                    }
                    if (desc.isEmpty()) {
                        holder.setVisibility(R.id.tvMessage, View.GONE)
                    } else {
                        holder.setVisibility(R.id.tvMessage, View.VISIBLE)
                    }
                    // headPic goes through toSafeString, with R.mipmap.header given as the
                    // fallback image.
                    holder.setImage(context, AppConfig.toSafeString(data.headPic), R.mipmap.header, R.id.imgHead)
                    // The current user's own entry gets no follow box.
                    if (id == mPresenter?.userId) {
                        holder.setVisibility(R.id.chbFollow, View.GONE)
                    } else {
                        holder.setVisibility(R.id.chbFollow, View.VISIBLE)
                        val hasFollowed = data.hasFollowed
                        holder.setChecked(R.id.chbFollow, hasFollowed ?: false)
                    }

                    // The divider is hidden only for the item whose position equals the last index
                    // of datas.
                    if (position == (datas?.size ?: 0) - 1) {
                        viewBottom.visibility = View.GONE
                    } else {
                        viewBottom.visibility = View.VISIBLE
                    }
                }

                override fun getLayoutViewId(position: Int): Int = R.layout.item_fan_main
            }
            // Clicks are delivered only for the relMessage and chbFollow child views listed after
            // the listener.
            recyAdapter?.setOnViewInItemClickListener(object : BaseRecyAdapter.OnItemChildClickListener {
                override fun onItemChildClick(view: View, position: Int) {
                    when (view.id) {
                        R.id.chbFollow -> {
                            if (datas != null) {
                                val entity = datas!![position]
                                val id = entity.id ?: 0
                                val hasFollowed = entity.hasFollowed == true
                                // Requests the opposite of the stored state; a callback type of 1
                                // keeps the new state, and any other type puts the box back to the
                                // old state, because the CheckBox has already toggled itself on
                                // the click.
                                mPresenter?.fetchByTarget(id, "user", !hasFollowed, object : ResultCallback<String> {
                                    override fun callBack(type: Int, data: String?) {
                                        var hasFollow: Boolean
                                        if (type == 1) {
                                            hasFollow = !hasFollowed
                                        } else {
                                            hasFollow = hasFollowed
                                        }
                                        val check = view as CheckBox
                                        check.isChecked = hasFollow
                                        entity.hasFollowed = hasFollow
                                        val eventRefresh = EventRefresh()
                                        eventRefresh.refresh = "refreshUserInfo"
                                        // This activity also receives the event, so its list
                                        // reloads on the next onResume.
                                        EventBus.getDefault().post(eventRefresh)
                                    }

                                }
                                )
                            }
                        }
                        R.id.relMessage -> {
                            if (datas != null) {
                                val entity = datas?.get(position) ?: return
                                val id = entity.id ?: 0
                                // An entry with a null id becomes 0 and opens nothing.
                                if (id > 0) {
                                    mPresenter?.toUserDetail(id)
                                }
                            }
                        }
                    }
                }

            }, R.id.relMessage, R.id.chbFollow)
            // refreshLayout is given as the parent only for layout parameters; the header is not
            // attached to it.
            val viewUser = LayoutInflater.from(getContext0()).inflate(R.layout.item_follow_fan_search, refreshLayout, false)
            val etKeyWords = viewUser.findViewById<EditText>(R.id.etKeyWord)
            val tvSearch = viewUser.findViewById<TextView>(R.id.tvSearch)
            val imgQQ = viewUser.findViewById<ImageView>(R.id.shareQQ)
            val imgWeixin = viewUser.findViewById<ImageView>(R.id.shareWeiXin)
            val imgWeibo = viewUser.findViewById<ImageView>(R.id.shareWeiBo)
            val imgFacebook = viewUser.findViewById<ImageView>(R.id.shareFaceBook)
            val imgTwitter = viewUser.findViewById<ImageView>(R.id.shareTwitter)

            // All five share icons only call showWorkingToast.
            imgQQ.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    mPresenter?.showWorkingToast()
                }

            })
            imgWeixin.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    mPresenter?.showWorkingToast()
                }

            })
            imgWeibo.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    mPresenter?.showWorkingToast()
                }

            })
            imgFacebook.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    mPresenter?.showWorkingToast()
                }

            })
            imgTwitter.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    mPresenter?.showWorkingToast()
                }

            })
            // The search button and the keyboard search action both hide the keyboard and search
            // with the trimmed text.
            tvSearch?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    hideSoftKeyboard()
                    val keyword = etKeyWords.text.toString().trim()
                    followSearch(keyword)
                }

            })
            UiUtils.setOnSearchListener(etKeyWords, object : KeyWordListener<EditText> {
                override fun accept(data: EditText) {
                    val keyword = etKeyWords.text.toString().trim()
                    followSearch(keyword)
                    hideSoftKeyboard()
                }
            })
            // The header view is registered before the adapter is attached to swipe_target.
            recyAdapter?.addHeaderView(viewUser)
            val manager = LinearLayoutManager(getContext0())
            swipe_target.setHasFixedSize(true)
            swipe_target.layoutManager = manager
            swipe_target.adapter = recyAdapter

        } else {
            // Later responses only notify the adapter, which already holds the same datas list.
            recyAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Skips getData's load-more guard and always sends page 1 with the dialog flag; pullDown makes
     * the response replace the list, and keyWord keeps the term for later pages.
     */
    private fun followSearch(keyword: String) {
        page = 1
        keyWord = keyword
        pullDown = true
        mPresenter?.loadFans("followSearch", targetType, targetId, keyword, page, true)
    }

    /**
     * Creates the list on first use and clears it afterwards, so the adapter built on it keeps the
     * same instance.
     */
    private fun resetData() {
        if (datas == null) {
            datas = ArrayList<FanBean>()
        } else {
            datas?.clear()
        }
    }

    override fun registerEventBus(): Boolean {
        return true
    }

    override fun onResume() {
        super.onResume()
        // Each pending refresh request is used up by one reload, which runs without the dialog.
        if (needToRefresh > 0) {
            needToRefresh -= 1
            getData(true, false)
        }
    }

    @Subscribe
    fun eventRefresh(info: EventRefresh) {
        // Only these two refresh values set the flag; the reload waits until the activity resumes.
        if (info.refresh == "refreshPost" || info.refresh == "refreshUserInfo") {
            Logger.debug("", info.refresh)
            needToRefresh = 1
        }
    }
}
