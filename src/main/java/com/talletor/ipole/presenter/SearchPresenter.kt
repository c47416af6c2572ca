/*
 * Builds the rows of a search screen for a SearchHistoryView: the initial frame of recommended
 * users plus saved search records, and the typed search results. Both paths fetch over the network
 * and then rebuild the shared historyList inside a Flowable map on Schedulers.single(). The
 * finished list goes to the view's searchFrame on the main thread. Each row is a SearchHistory
 * tagged with a dataType code and a targetType key, and the first row of a group may carry the
 * group header. search() stores showTitle in a field, and the mapping in showSearchResult reads it
 * later. Saving and deleting records are separate one-shot requests.
 */
package com.talletor.ipole.presenter

import com.talletor.ipole.R
import com.talletor.ipole.base.BasePresenter
import com.talletor.ipole.bean.BaseData
import com.talletor.ipole.bean.KeyGoods
import com.talletor.ipole.bean.KeyUser
import com.talletor.ipole.bean.SearchFrameBean
import com.talletor.ipole.bean.SearchHistory
import com.talletor.ipole.bean.SearchKeyBean
import com.talletor.ipole.bean.SearchRecord
import com.talletor.ipole.bean.SearchUser
import com.talletor.ipole.http.ApiManager
import com.talletor.ipole.http.ApiObserver
import com.talletor.ipole.http.RxRequest
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.ui.search.SearchHistoryView
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class SearchPresenter : BasePresenter<SearchHistoryView>() {
    /**
     * Row-style codes written into SearchHistory.dataType, one for each kind of row built below.
     */
    val recommendType = 1 // 推荐的样式
    val historyType = 2 // 历史记录的样式
    val userType = 3 // 用户
    val goodsType = 4 // 商品
    val postType = 5 // 帖子
    val tagType = 6 // 标签

    private val recommendKey = "recommend"
    private val historyKey = "history"
    /**
     * Type keys; userKey, goodsKey, postKey and tagKey are written to SearchHistory.targetType by
     * the row builders below.
     */
    val allKey = "all"
    val userKey = "user"
    val goodsKey = "goods"
    val postKey = "post"
    val tagKey = "tag"

    /**
     * Each search() call sets this, and the map in showSearchResult reads it, so results are
     * titled by whichever search() call came last when they are mapped.
     */
    private var showTitle = false
    /**
     * Every load puts a fresh list in this field and fills it, and that reference is handed to the
     * view.
     */
    private var historyList: ArrayList<SearchHistory>? = null


    /**
     * Replaces the list rather than clearing it, so a list already handed to the view is not
     * emptied by the next load.
     */
    private fun resetHistoryList() {
        historyList = ArrayList()
    }

    /**
     * 加载推荐用户和搜索记录
     */
    fun loadRecommend(show: Boolean) {
        if (!checkNetwork()) return

        RxRequest<BaseData<SearchFrameBean>>().execute(ApiManager.instance.api.getSearchFrame(),
            object : ApiObserver<BaseData<SearchFrameBean>>(getContext(), show, mView) {
                override fun onNext(result: BaseData<SearchFrameBean>) {
                    super.onNext(result)
                    handleLoginExpired(result.status)
                    if (result.status == 1) {
                        loadSearchFrame(result.data)
                    }
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                }
            })
    }

    /**
     * Null data produces no view update. The map runs on Schedulers.single(), a single worker, so
     * two loads are mapped one after the other and each starts from a fresh list.
     */
    fun loadSearchFrame(data: SearchFrameBean?) {
        if (data == null) return

        var flowable = Flowable.just(data)
            .map { data0 ->
                resetHistoryList()
                data0.users?.let {
                    val size = it.size

                    for (index in 0 until size) {
                        // A null element ends the loop, so it and every later user are left out.
                        val user: SearchUser = it.get(index) ?: break
                        val history = SearchHistory()
                        // The first row of each group also carries the group header (isTop = 1 plus
                        // a title); later rows are plain items.
                        if (index == 0) {
                            history.apply {
                                isTop = 1
                                title = getString2(R.string.recommend)
                            }
                        }
                        history.apply {
                            targetId = user.id
                            headPic = user.headPic
                            targetName = user.name
                            desc = user.description
                            deleteBtn = 1
                            dataType = recommendType
                            targetType = userKey
                        }
                        historyList?.add(history)
                    }
                }

                // Records follow users in the same list. For example, 2 users and 3 records give 5
                // rows, and rows 0 and 2 carry isTop = 1 with the recommend and historical-search
                // titles.
                data0.searchRecords?.let {
                    val size = it.size

                    for (index in 0 until size) {
                        // Records have the same null cut-off as the user loop.
                        val record: SearchRecord = it.get(index) ?: break
                        val history = SearchHistory()
                        if (index == 0) {
                            history.apply {
                                isTop = 1
                                title = getString2(R.string.historical_search)
                            }
                        }
                        history.apply {
                            id = record.id
                            targetId = record.targetId
                            headPic = record.headPic
                            targetName = record.targetName
                            userName = record.userName
                            desc = record.desc
                            deleteBtn = 1
                            dataType = historyType
                            // Unlike user rows, a record row keeps the record's own targetType and
                            // copies the record id, while user rows do not set id.
                            targetType = record.targetType
                        }
                        historyList?.add(history)
                    }
                }
                historyList
            }

        // Mapping runs off the main thread and delivery runs on it; the subscription is registered
        // through addDisposable.
        flowable = flowable.subscribeOn(Schedulers.single())
            .observeOn(AndroidSchedulers.mainThread())

        flowable.subscribe {
            mView?.searchFrame(it)
        }.let { addDisposable(it) }
    }

    /**
     * 搜索
     * @param showTitle 是否显示分组标题
     */
    fun search(keyword: String?, type: String?, page: Int, showTitle: Boolean, show: Boolean) {
        // The flag is stored before the input checks, so even a call that returns early changes
        // the flag used for the next mapped result.
        this.showTitle = showTitle

        if (keyword.isNullOrEmpty() || type.isNullOrEmpty()) return
        if (!checkNetwork()) return

        // Requests 15 items per page. A status other than 1 shows the server message as a toast,
        // or an empty toast when msg is null.
        RxRequest<BaseData<SearchKeyBean>>().execute(ApiManager.instance.api.searchByType(keyword, type, page, 15),
            object : ApiObserver<BaseData<SearchKeyBean>>(getContext(), show, mView) {
                override fun onNext(result: BaseData<SearchKeyBean>) {
                    super.onNext(result)
                    handleLoginExpired(result.status)
                    if (result.status == 1) {
                        showSearchResult(result.data)
                    } else {
                        showToast(result.msg ?: "")
                    }
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                }
            })
    }

    /**
     * Builds rows in a fixed group order: users, goods, posts, tags. Null or empty groups are
     * skipped, and when showTitle is false no row gets a header.
     */
    fun showSearchResult(data: SearchKeyBean?) {
        if (data == null) return

        var flowable = Flowable.just(data)
            .map { data0 ->
                val userVos = data0.userVos
                val goods = data0.goods
                val postVos = data0.postVos
                val tags = data0.tags
                resetHistoryList()

                if (!userVos.isNullOrEmpty()) {
                    val size = userVos.size
                    for (index in 0 until size) {
                        val user: KeyUser = userVos.get(index)
                        val history = SearchHistory()
                        if (index == 0 && showTitle) {
                            history.apply {
                                isTop = 1
                                title = getString2(R.string.user)
                            }
                        }
                        history.apply {
                            targetId = user.id
                            authorId = user.authorId
                            headPic = user.headPic
                            targetName = user.name
                            desc = user.description
                            dataType = userType
                            targetType = userKey
                        }
                        historyList?.add(history)
                    }
                }

                if (!goods.isNullOrEmpty()) {
                    val size = goods.size
                    for (index in 0 until size) {
                        val good: KeyGoods = goods.get(index)
                        val history = SearchHistory()
                        if (index == 0 && showTitle) {
                            history.apply {
                                isTop = 1
                                title = getString2(R.string.prod_title)
                            }
                        }
                        history.apply {
                            targetId = good.id
                            // Only goods rows fill goodsId, and here it equals targetId.
                            goodsId = good.id
                            headPic = good.headPics
                            targetName = good.title
                            desc = good.desc
                            dataType = goodsType
                            targetType = goodsKey
                        }
                        historyList?.add(history)
                    }
                }

                if (!postVos.isNullOrEmpty()) {
                    val size = postVos.size
                    for (index in 0 until size) {
                        // Post results arrive as KeyGoods items, and a null title becomes an empty
                        // name.
                        val good: KeyGoods = postVos.get(index)
                        val history = SearchHistory()
                        if (index == 0 && showTitle) {
                            history.apply {
                                isTop = 1
                                title = getString2(R.string.post_num)
                            }
                        }
                        history.apply {
                            targetId = good.id
                            headPic = good.headPics
                            targetName = good.title ?: ""
                            desc = good.desc
                            dataType = postType
                            targetType = postKey
                            userName = good.userName
                        }
                        historyList?.add(history)
                    }
                }

                if (!tags.isNullOrEmpty()) {
                    val size = tags.size
                    for (index in 0 until size) {
                        val tag = tags.get(index)
                        // Example: a postNum of 12 gives "12" followed by the number_of_posts
                        // string; a null postNum counts as 0.
                        val postNum = "${tag.postNum ?: 0}${getString2(R.string.number_of_posts)}"
                        val history = SearchHistory()
                        if (index == 0 && showTitle) {
                            history.apply {
                                isTop = 1
                                title = getString2(R.string.label_title)
                            }
                        }
                        history.apply {
                            targetId = tag.id
                            headPic = tag.headPic
                            // The name is prefixed with a hash and a space, so a tag named shoes
                            // shows as "# shoes".
                            targetName = "# " + tag.name
                            desc = postNum
                            dataType = tagType
                            targetType = tagKey
                        }
                        historyList?.add(history)
                    }
                }

                historyList
            }

        flowable = flowable.subscribeOn(Schedulers.single())
            .observeOn(AndroidSchedulers.mainThread())

        flowable.subscribe {
            mView?.searchFrame(it)
        }.let { addDisposable(it) }
    }

    /**
     * The checks run in order: network, null record, then user, and a userId of 0 sends nothing.
     * The record passed in is changed in place, since its userId is set before it is sent.
     */
    fun saveHistory(history: SearchHistory?) {
        if (!checkNetwork()) return
        if (history == null) return
        // The inherited userId is read once into a local, so the zero check and the assignment use
        // the same value.
        val userId = userId
        if (userId == 0) return

        history.userId = userId

        RxRequest<BaseData<String>>().execute(ApiManager.instance.api.saveSearchHistory(history),
            object : ApiObserver<BaseData<String>>() {
                override fun onNext(result: BaseData<String>) {
                    super.onNext(result)
                    handleLoginExpired(result.status)
                }

                // Errors are swallowed without calling the base handler, and success only feeds
                // handleLoginExpired, so the caller learns nothing either way.
                override fun onError(e: Throwable) {
                }
            })
    }

    /**
     * An id of 0 sends nothing. The observer gets the context and true but no view, and onError is
     * left to the base class.
     */
    fun deleteHistory(id: Int, singleListener: KeyWordListener<Int>) {
        if (id == 0) return
        if (!checkNetwork()) return

        RxRequest<BaseData<Any>>().execute(ApiManager.instance.api.deleteSearchHistory(id),
            object : ApiObserver<BaseData<Any>>(getContext(), true) {
                override fun onNext(result: BaseData<Any>) {
                    super.onNext(result)
                    handleLoginExpired(result.status)
                    // The server message is shown as a toast for every status, and then the raw
                    // status goes to the listener only while the presenter is attached.
                    showToast(result.msg ?: "")

                    if (isAttached) {
                        singleListener.accept(result.status)
                    }
                }
            })
    }
}
