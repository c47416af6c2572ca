/*
 * Drives a search screen that shows recommendation or history rows when the query box is empty and
 * paged keyword results otherwise, filtered by one of four tabs. Tab changes, pull-to-refresh,
 * load-more, the keyboard search action and the clear button all lead to searchKeyWords or
 * searchHistory, which ask SearchPresenter for data. The presenter answers through searchFrame,
 * which merges the list into datas and calls setDataAdapter. The fields pullDown and page are
 * shared between a request and its answer: pullDown decides whether searchFrame replaces or
 * appends, and page holds the next page to request. Tapping a row opens a detail screen chosen by
 * its target type, and its delete box removes recommend rows locally or history rows through the
 * presenter.
 */
package com.talletor.ipole.ui.search

import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Space
import android.widget.TextView

import com.aspsine.swipetoloadlayout.OnLoadMoreListener
import com.aspsine.swipetoloadlayout.OnRefreshListener
import com.talletor.base.ext.setTextWithWidth
import com.talletor.ipole.R
import com.talletor.ipole.base.BaseActivity
import com.talletor.ipole.base.BaseRecyAdapter
import com.talletor.ipole.base.BaseViewHolder
import com.talletor.ipole.bean.SearchHistory
import com.talletor.ipole.global.AppConfig
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.presenter.SearchPresenter
import com.talletor.ipole.ui.post.PostDetailActivity
import com.talletor.ipole.ui.product.ProdDetailActivity
import com.talletor.ipole.ui.tags.TagDetailActivity
import com.talletor.ipole.utils.Logger
import com.talletor.ipole.utils.ToastHelper
import com.talletor.ipole.utils.UiUtils
import kotlinx.android.synthetic.main.activity_key_words.*

//搜索关键字
class SearchKeyWordsActivity : BaseActivity<SearchHistoryView, SearchPresenter>(), SearchHistoryView {
    // Created in setDataAdapter only once datas holds at least one row; later calls just notify
    // it, so the layout manager and the item click listener are set up a single time.
    private var recyclerAdapter: BaseRecyAdapter<SearchHistory>? = null
    // Backing list for the adapter; created by resetData on first use and afterwards only cleared
    // and refilled, never reassigned, so the list handed to the adapter stays the same object.
    private var datas: java.util.ArrayList<SearchHistory>? = null
    // Tab filter passed to presenter.search; initView replaces this literal default with
    // mPresenter's allKey.
    private var tabType: String? = "all"
    // Next page to request for keyword results. It is reset to 1 on a pull-down search and raised
    // in searchFrame only when a page returns rows. E.g. a first search returns rows, so page
    // becomes 2; load-more requests page 2, and if that is empty page stays 2 and the no-more
    // toast shows.
    private var page = 1
    // Written by the latest request and read by searchFrame when the answer arrives; true makes
    // the answer replace the list instead of appending to it.
    private var pullDown: Boolean = false

    override fun loadPresenter(): SearchPresenter = SearchPresenter()

    override fun layoutResID(): Int = R.layout.activity_key_words

    override fun initView() {
        // The title order matches the positions 0 to 3 handled by the listener below: all, user,
        // post, tag.
        val ss = arrayOf(getString(R.string.hot_title), getString(R.string.user), getString(R.string.post_num), getString(R.string.label_title))
        tabLayout.setTitleText(ss)
        tabLayout.currentItem = 0
        tabType = mPresenter?.allKey
        // Switching tabs re-runs the current query under the new filter; with an empty query only
        // the first tab reloads recommendations, while the others show an empty list.
        tabLayout.setPosListener(object : KeyWordListener<Int> {
            override fun accept(position: Int) {
                Logger.error("position", position.toString())
                hideSoftKeyboard()
                val keywords = etKeyWords.text.toString()
                val food1 = keywords.trim()
                when (position) {
                    0 -> {
                        tabType = mPresenter?.allKey
                        keyWordsIsEmpty(food1, tabType)
                    }
                    1 -> {
                        tabType = mPresenter?.userKey
                        keyWordsIsEmpty(food1, tabType)
                    }
                    2 -> {
                        tabType = mPresenter?.postKey
                        keyWordsIsEmpty(food1, tabType)
                    }
                    3 -> {
                        tabType = mPresenter?.tagKey
                        keyWordsIsEmpty(food1, tabType)
                    }
                }
            }
        })
    }

    override fun initData() {
        searchHistory(true)
    }

    // Empty query: a non-"all" tab clears datas and notifies, leaving an empty list, while the
    // "all" tab reloads recommendations without a loading indicator. Non-empty query: page 1 is
    // fetched with a loading indicator.
    private fun keyWordsIsEmpty(food: String, tabType: String?) {
        if (food.isEmpty()) {
            if (tabType != mPresenter?.allKey) {
                resetData()
                setDataAdapter()
            } else {
                searchHistory(false)
            }
        } else {
            searchKeyWords(true, true)
        }
    }

    override fun initListener() {
        tvCancel.setOnClickListener(this)
        cbDelete.setOnClickListener(this)
        //刷新
        refreshLayout.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh() {
                val keywords = etKeyWords.text.toString()
                // With an empty query the screen returns to the first tab and reloads
                // recommendations; otherwise page 1 of the current tab is fetched again without a
                // loading indicator.
                if (keywords.trim().isEmpty()) {
                    tabType = mPresenter?.allKey
                    tabLayout.currentItem = 0
                    searchHistory(false)
                } else {
                    searchKeyWords(true, false)
                }
            }
        })
        refreshLayout.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                val keywords = etKeyWords.text.toString()
                // Recommendations are not paged, so with an empty query load-more only stops the
                // indicators.
                if (keywords.trim().isNotEmpty()) {
                    searchKeyWords(false, false)
                } else {
                    requestFinish()
                }
            }
        })
        swipe_target.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                //判断是滚动到底部
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // When the list comes to rest at the bottom, the layout is put into its
                    // loading-more state, so reaching the end by scrolling behaves like the pull
                    // gesture.
                    if (UiUtils.isScrolledToBottom(recyclerView)) {//为true代表滑动到最底部,false 代表中间
                        if (refreshLayout != null) {
                            refreshLayout.isLoadingMore = true
                        }
                    }
                }
            }
        })
        // The keyboard search action always starts from page 1 with a loading indicator, under
        // whichever tab is selected.
        UiUtils.setOnSearchListener(etKeyWords, object : KeyWordListener<EditText> {
            override fun accept(data: EditText) {
                searchKeyWords(true, true)
                hideSoftKeyboard()
            }
        })
    }

    // Stops both indicators; this is also the only response to load-more when the query is empty.
    override fun requestFinish() {
        refreshLayout?.isRefreshing = false
        refreshLayout?.isLoadingMore = false
    }

    /**
     * 搜索关键词
     */
    private fun searchKeyWords(pullDown: Boolean, showLoad: Boolean) {
        // Recorded before the request so that searchFrame knows, when the result arrives, whether
        // to replace the list.
        this.pullDown = pullDown
        if (pullDown) {
            page = 1
        }
        val keywords = etKeyWords.text.toString()
        val food = keywords.trim()
        mPresenter?.search(food, tabType, page, pullDown, showLoad)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // The clear button empties the query, returns to the first tab and reloads
            // recommendations with a loading indicator.
            R.id.cbDelete -> {
                etKeyWords.text.clear()
                tabLayout.currentItem = 0
                tabType = mPresenter?.allKey
                searchHistory(true)
            }
            R.id.tvCancel -> finish()
        }
    }

    private fun searchHistory(showload: Boolean) {
        // Runs only with an empty query box; with text present it does nothing, so keyword results
        // are never overwritten by recommendations.
        if (etKeyWords.getText() == null || etKeyWords.getText().isEmpty()) {
            // Recommendation results always replace the current list.
            pullDown = true
            mPresenter?.loadRecommend(showload)
        }
    }

    override fun searchFrame(list: java.util.ArrayList<SearchHistory>?) {
        // A null answer changes nothing; the indicators are not stopped here.
        if (list==null) return
        if (pullDown) {
            resetData()
        }
        // Recommendation results (empty query) are appended without touching page; keyword results
        // advance page only when they are non-empty.
        if (etKeyWords.getText() == null || etKeyWords.getText().isEmpty()) {
            datas?.addAll(list)
        } else {
            if (list.isNotEmpty()) {
                page++
                datas?.addAll(list)
            } else {
                // An empty page after the first one means the end was reached; an empty first page
                // shows no toast.
                if (page != 1) {
                    ToastHelper.showMoreToast(getString(R.string.pushmsg_center_no_more_msg))
                }
            }
        }
        setDataAdapter()
    }

    // With datas null or empty and no adapter yet, nothing is set up and the list stays blank;
    // once the adapter exists, every call only notifies it.
    private fun setDataAdapter() {
        if (recyclerAdapter == null) {
            if (datas != null && datas?.isNotEmpty()!!) {
                // tvNameWidth is the width limit applied to each row's description text.
                val tvNameWidth = getDimen_(R.dimen.dp280).toInt()
                val marginRight = getDimen_(R.dimen.dp3).toInt()
                val size = datas?.size ?: 0
                recyclerAdapter = object : BaseRecyAdapter<SearchHistory>(getContext0(), datas) {
                    override fun convert(viewHolder: BaseViewHolder, entity: SearchHistory, position: Int) {
                        // isTop equal to 1 marks the first row of a section, which shows the
                        // section header with its title in place of the divider line.
                        val isTop = entity.isTop
                        val viewLine = viewHolder.getView<View>(R.id.dividerLine)
                        val viewTop = viewHolder.getView<Space>(R.id.space)
                        if (isTop == 1) {
                            viewHolder.setVisibility(R.id.llTitle, View.VISIBLE)
                            viewHolder.setText(R.id.tvTitle0, entity.title?:"")
                            viewLine.visibility = View.GONE
                            // The spacer is hidden for row 0 so the first header sits at the top,
                            // and it is shown for later headers to set the sections apart.
                            if (position == 0) {
                                viewTop.visibility = View.GONE
                            } else {
                                viewTop.visibility = View.VISIBLE
                            }
                        } else {
                            viewHolder.setVisibility(R.id.llTitle, View.GONE)
                            viewLine.visibility = View.VISIBLE
                        }
                        val targetType = entity.targetType?:""
                        val dataType = entity.dataType
                        val tvTag = viewHolder.getView<TextView>(R.id.tvTag)
                        val desc = entity.desc?:""
                        tvTag.setTextWithWidth(desc,tvNameWidth)
                        // For post targets not coming from history, the shown name is replaced by
                        // the author's userName. This writes into the entity, so the change stays,
                        // including when toDetail saves that entity to history.
                        if (targetType == mPresenter?.postKey) {
                            if (dataType!=mPresenter?.historyType) {
                                entity.targetName = entity.userName?:""
                            }
                        }
                        val tagName = entity.targetName?:""
                        viewHolder.setText(R.id.tvName,tagName)
                        // Post and goods rows show the product-style picture, and every other
                        // target type shows the user avatar. The unused image is INVISIBLE rather
                        // than GONE, so it keeps its layout space.
                        if (targetType == mPresenter?.postKey) {
                            viewHolder.setImage(context, AppConfig.toSafeString(entity.headPic), R.mipmap.prod_pic, R.id.picGoods)
                            viewHolder.setVisibility(R.id.picGoods, View.VISIBLE)
                            viewHolder.setVisibility(R.id.picUser, View.INVISIBLE)
                        } else {
                            if (targetType!=mPresenter?.goodsKey) {
                                viewHolder.setImage(context, AppConfig.toSafeString(entity.headPic), R.mipmap.header, R.id.picUser)
                                viewHolder.setVisibility(R.id.picUser, View.VISIBLE)
                                viewHolder.setVisibility(R.id.picGoods, View.INVISIBLE)
                            } else {
                                viewHolder.setImage(context, AppConfig.toSafeString(entity.headPic), R.mipmap.prod_pic, R.id.picGoods)
                                viewHolder.setVisibility(R.id.picGoods, View.VISIBLE)
                                viewHolder.setVisibility(R.id.picUser, View.INVISIBLE)
                            }
                        }
                        val cbDelete = viewHolder.getView<CheckBox>(R.id.cbDelete)
                        cbDelete.visibility = if (entity.deleteBtn == 1) View.VISIBLE else View.GONE//1删,0不能删
                        cbDelete.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                val dataType = entity.dataType
                                // Recommend rows are removed locally at the bound position. If the
                                // removed row was the section header and the row now at that index
                                // is also a recommend row, that row becomes the new header titled
                                // recommend.
                                if (dataType == mPresenter?.recommendType) {
                                    var topTitle:Int?= datas?.get(position)?.isTop?:0
                                    datas?.removeAt(position)
                                    if (position<datas?.size?:0) {
                                        val history = datas?.get(position)
                                        if (topTitle==1&&history?.dataType==mPresenter?.recommendType) {
                                            history?.isTop = 1
                                            history?.title = getString(R.string.recommend)
                                            history?.dataType = mPresenter?.recommendType?:0
                                        }
                                    }
                                    recyclerAdapter?.notifyDataSetChanged()
                                } else if (dataType == mPresenter?.historyType) {
                                    // History rows are deleted through the presenter first; the
                                    // row is removed only in the callback, and only when code is
                                    // 1.
                                    mPresenter?.deleteHistory(entity.id?:0, object : KeyWordListener<Int> {
                                        override fun accept(code: Int) {
                                            // The row is found again by identity because the list
                                            // may have changed while the request ran; -1 (not
                                            // found) skips removal.
                                            val position = datas?.indexOfFirst { it === entity } ?: -1
                                            if (code == 1 && position >= 0) {
                                                var topTitle:Int?= datas?.get(position)?.isTop?:0
                                                datas?.removeAt(position)
                                                if (position<datas?.size?:0) {
                                                    val history = datas?.get(position)
                                                    // When the removed row was the history header, the
                                                    // row that moves into its place becomes the header
                                                    // with the history title and its dataType set to
                                                    // historyType.
                                                    if (topTitle==1) {
                                                        history?.isTop = 1
                                                        history?.title = getString(R.string.historical_search)
                                                        history?.dataType = mPresenter?.historyType?:0
                                                    }
                                                }
                                                recyclerAdapter?.notifyDataSetChanged()
                                            }
                                        }
                                    })
                                }

                            }
                        })

                    }

                    override fun getLayoutViewId(viewType: Int): Int = R.layout.item_search_history
                }
                // Taps on the llItem area open the tapped row's detail through toDetail.
                recyclerAdapter?.setOnViewInItemClickListener(object : BaseRecyAdapter.OnItemChildClickListener {
                    override fun onItemChildClick(v: View, position: Int) {
                        if (v.id == R.id.llItem) {
                            val reachBtn = datas?.get(position)
                            reachBtn?.apply {
                                toDetail(this)
                            }
                        }
                    }
                }, R.id.llItem)
                val rvLayoutManager = LinearLayoutManager(getContext0())
                swipe_target.layoutManager = rvLayoutManager
                swipe_target.setHasFixedSize(true)
                swipe_target.adapter = recyclerAdapter
            }

        } else {
            recyclerAdapter?.notifyDataSetChanged()
        }
    }

    // Any row that is not already a history entry is passed to saveHistory before navigation.
    private fun toDetail(dataEntity: SearchHistory) {
        val dataType = dataEntity.dataType
        if (dataType!=mPresenter?.historyType) {
            mPresenter?.saveHistory(dataEntity)
        }
        val targetType = dataEntity.targetType?:""
        if (targetType == mPresenter?.goodsKey) {
            // goodsId is preferred, and a missing or 0 goodsId falls back to targetId; navigation
            // happens only for a positive id. E.g. goodsId null and targetId 15 opens product 15.
            var goodId = dataEntity.goodsId?:0
            if (goodId==0) {
                goodId = dataEntity.targetId?:0
            }
            if (goodId > 0) {
                val intent = Intent(getActivity0(), ProdDetailActivity::class.java)
                intent.putExtra("goodsId", goodId)
                startActivity(intent)
            }
        } else if (targetType == mPresenter?.userKey) {
            // User rows pass targetId and authorId to the presenter, each defaulting to 0, with no
            // id check here.
            val userId = dataEntity.authorId
            val sessionId = dataEntity.targetId
            mPresenter?.toUserDetail(sessionId?:0,userId?:0)
        } else if (targetType == mPresenter?.postKey) {
            val postId = dataEntity.targetId
            // Elvis binds tighter than the comparison, so this reads (postId ?: 0) > 0 and a null
            // id opens nothing.
            if (postId?: 0 > 0) {
                val intent = Intent(getActivity0(), PostDetailActivity::class.java)
                intent.putExtra("postId", postId?:0)
                startActivity(intent)
            }
        } else if (targetType == mPresenter?.tagKey) {
            val tagId = dataEntity.targetId?:0
            if (tagId > 0) {
                val intent = Intent(getContext0(), TagDetailActivity::class.java)
                intent.putExtra("tagId", tagId)
                startActivity(intent)
            }
        }
    }

    // Only the first call allocates; later calls clear the same list, so the adapter's reference
    // stays valid.
    private fun resetData() {
        if (datas == null) {
            datas = java.util.ArrayList()
        } else {
            datas?.clear()
        }
    }
}
