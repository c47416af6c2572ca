/*
 * Presenter for a product detail screen that fetches data and pushes results to an attached
 * ProductDetailView. Detail and list loads go through RxRequest with an ApiObserver. Collect,
 * like, reply-like, report, comment and user lookups go through ForumApi with a ResultCallback
 * wrapper. That wrapper first passes the status code to handleLoginExpired, then forwards to the
 * caller's listener while the view is attached. Methods that hit the network return silently when
 * checkNetwork() fails. Timer and formatting streams compute on the io scheduler, deliver on the
 * main thread and are registered through addDisposable.
 */
package com.talletor.ipole.presenter

import android.text.TextUtils
import com.talletor.ipole.api.ForumApi
import com.talletor.ipole.base.BasePresenter
import com.talletor.ipole.bean.AddCommentBean
import com.talletor.ipole.bean.BaseData
import com.talletor.ipole.bean.BaseListData
import com.talletor.ipole.bean.CollectBean
import com.talletor.ipole.bean.LikeBean
import com.talletor.ipole.bean.ProdDetailBean
import com.talletor.ipole.bean.RecommendBean
import com.talletor.ipole.bean.SimilarBean
import com.talletor.ipole.bean.UserInfo
import com.talletor.ipole.http.ApiManager
import com.talletor.ipole.http.ApiObserver
import com.talletor.ipole.http.RxRequest
import com.talletor.ipole.listener.ResultCallback
import com.talletor.ipole.ui.product.ProductDetailView
import com.talletor.ipole.utils.DateFormatter
import com.talletor.ipole.utils.NumberFormatter
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * The view type is ProductDetailView; callbacks check isAttached before reaching the view or a
 * listener, because results can arrive after the screen has detached.
 */
class ProductPresenter2 : BasePresenter<ProductDetailView>() {

    /**
     * Holds the one pending polling timer so the next startPolling call can cancel it; it stays
     * null until polling is first started with timeBefore of at least 2.
     */
    private var loopDisposable: Disposable? = null

    fun loadGoods(id: Int) {
        if (!checkNetwork()) return
        // Status 1 means success and sends the detail to the view; any other status shows the
        // server message as a toast. Network errors fall to ApiObserver's own onError, unlike the
        // two list loaders below.
        RxRequest<BaseData<ProdDetailBean>>().execute(
            ApiManager.instance.api.getGoodsDetail(id),
            object : ApiObserver<BaseData<ProdDetailBean>>() {
                override fun onNext(result: BaseData<ProdDetailBean>) {
                    handleLoginExpired(result.status)
                    if (result.status == 1) {
                        if (isAttached) mView?.goods(result.data)
                    } else {
                        // A null message becomes an empty toast text rather than being skipped.
                        showToast(result.msg ?: "")
                    }
                }
            })
    }

    fun loadSimilar(id: Int, page: Int) {
        if (!checkNetwork()) return
        RxRequest<BaseListData<SimilarBean>>().execute(
            ApiManager.instance.api.getSimilarGoods(id, page),
            object : ApiObserver<BaseListData<SimilarBean>>() {
                override fun onNext(result: BaseListData<SimilarBean>) {
                    handleLoginExpired(result.status)
                    if (result.status == 1) {
                        // Statuses other than 1 are dropped without any message to the user.
                        if (isAttached) mView?.similar(result.data as ArrayList<SimilarBean>)
                    }
                }

                // Left empty so a failed similar-goods page is ignored and the view keeps its
                // current list.
                override fun onError(e: Throwable) {
                }
            })
    }

    fun loadRecommend(id: Int, page: Int) {
        if (!checkNetwork()) return
        RxRequest<BaseListData<RecommendBean>>().execute(
            ApiManager.instance.api.getRecommendGoods(id, page),
            object : ApiObserver<BaseListData<RecommendBean>>() {
                override fun onNext(result: BaseListData<RecommendBean>) {
                    handleLoginExpired(result.status)
                    if (result.status == 1) {
                        if (isAttached) mView?.recommend(result.data as ArrayList<RecommendBean>)
                    }
                }

                override fun onError(e: Throwable) {
                }
            })
    }

    //使用api来执行收藏
    fun toggleCollect(id: Int, needReq: Boolean, codeDataListener: ResultCallback<CollectBean>) {
        // needReq is passed to ForumApi unchanged; the caller's listener gets the raw postCode and
        // result, including failures.
        if (!checkNetwork()) return

        // When no view is attached, the context argument is null.
        ForumApi.collectPost(
            mView?.getContext0(),
            id,
            needReq,
            object : ResultCallback<CollectBean> {
                override fun callBack(postCode: Int, result: CollectBean?) {
                    handleLoginExpired(postCode)
                    if (isAttached) codeDataListener.callBack(postCode, result)
                }
            })
    }

    //使用api来执行点赞
    fun like(id: Int, needReq: Boolean, codeDataListener: ResultCallback<LikeBean>) {
        if (!checkNetwork()) return

        ForumApi.likePost(
            mView?.getContext0(),
            id,
            needReq,
            object : ResultCallback<LikeBean> {
                override fun callBack(postCode: Int, result: LikeBean?) {
                    handleLoginExpired(postCode)
                    // On status 1 the view is told before the caller's listener and without the
                    // isAttached check; the ?. call only skips it when mView is null.
                    if (postCode == 1) mView?.backLike(result)

                    if (isAttached) codeDataListener.callBack(postCode, result)
                }
            })
    }

    //取消赞
    fun unlike(id: Int, needReq: Boolean, codeDataListener: ResultCallback<LikeBean>) {
        if (!checkNetwork()) return

        // Unliking goes through pointPost; on status 1 backUnLike runs before the listener,
        // mirroring like().
        ForumApi.pointPost(
            mView?.getContext0(),
            id,
            needReq,
            object : ResultCallback<LikeBean> {
                override fun callBack(postCode: Int, result: LikeBean?) {
                    handleLoginExpired(postCode)
                    if (postCode == 1) mView?.backUnLike(result)

                    if (isAttached) codeDataListener.callBack(postCode, result)
                }
            })
    }

    //使用api来执行点赞
    fun likeItem(commentId: Int?, reId: Int?, state: Boolean, singleListener: ResultCallback<LikeBean>) {
        // Null ids end the call before the network check, so no request is made.
        if (commentId == null || reId == null) return
        if (!checkNetwork()) return

        ForumApi.likeReply(
            mView?.getContext0(),
            commentId,
            reId,
            state,
            object : ResultCallback<LikeBean> {
                override fun callBack(postCode: Int, result: LikeBean?) {
                    handleLoginExpired(postCode)
                    if (isAttached) singleListener.callBack(postCode, result)
                }
            })
    }

    //取消赞
    fun unlikeItem(commentId: Int?, reId: Int?, state: Boolean, singleListener: ResultCallback<LikeBean>) {
        if (commentId == null || reId == null) return
        if (!checkNetwork()) return

        // Same flow as likeItem but through pointReply; state is passed through unchanged.
        ForumApi.pointReply(
            mView?.getContext0(),
            commentId,
            reId,
            state,
            object : ResultCallback<LikeBean> {
                override fun callBack(postCode: Int, result: LikeBean?) {
                    handleLoginExpired(postCode)
                    if (isAttached) singleListener.callBack(postCode, result)
                }
            })
    }

    fun requestByType(
        id: Int,
        targetType: String,
        needReq: Boolean,
        singleListener: ResultCallback<String>
    ) {
        // targetType and needReq are handed to ForumApi.reportContent untouched; the listener
        // receives its String result.
        if (!checkNetwork()) return

        ForumApi.reportContent(
            mView?.getContext0(),
            id,
            targetType,
            needReq,
            object : ResultCallback<String> {
                override fun callBack(postCode: Int, result: String?) {
                    handleLoginExpired(postCode)
                    if (isAttached) singleListener.callBack(postCode, result)
                }
            })
    }

    //开始轮询
    fun startPolling(timeBefore: Int) {
        //每次开始轮询都要将上一次结束
        loopDisposable?.dispose()

        // A value below 2 only cancels: startPolling(1) disposes the old timer and schedules
        // nothing, which stops polling.
        if (timeBefore < 2) return

        //4秒后钟执行
        loopDisposable = Flowable.timer(4, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<Long> {
                // Flowable.timer emits a single 0L after 4 seconds, so the view gets exactly one
                // tick per call; repeating needs another startPolling call.
                override fun accept(t: Long) {
                    if (isAttached) mView?.postOneLoop(t)
                }
            })
        // Also registered with the base so it is disposed together with the presenter's other
        // subscriptions.
        loopDisposable?.let { addDisposable(it) }
    }

    //转化价格
    fun loadPrice(price: Double?) {
        // A null price is treated as 0.0, so the view still receives a formatted value; the
        // formatting runs on the io scheduler.
        val disposable = Flowable.just(price ?: 0.0)
            .map(PriceFormatter())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<String> {
                override fun accept(price: String) {
                    if (isAttached) mView?.showPrice(price)
                }
            })
        addDisposable(disposable)
    }

    //转化时间
    fun showCountdown(created: Long?, before: Long?) {
        // A null creation time means nothing is shown; a null before value is passed on to the
        // formatter as is.
        if (created == null) return
        // The emitted value only triggers the mapping; DuringFormatter uses its constructor
        // arguments, not this item.
        val disposable = Flowable.just(created)
            .map(DuringFormatter(created, before))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<String> {
                override fun accept(different: String) {
                    if (isAttached) mView?.formatDuring(different)
                }
            })

        addDisposable(disposable)
    }

    fun addComment(
        commentId: Int?,
        reId: Int?,
        content: CharSequence,
        state: Int,
        needSynchron: Boolean,
        atType: Int,
        atId: Int,
        singleListener: ResultCallback<AddCommentBean>
    ) {
        // Checks run in order: missing ids, then empty content, then network, so no request leaves
        // without a target and text.
        if (commentId == null || reId == null) return
        if (TextUtils.isEmpty(content)) return
        if (!checkNetwork()) return
        // All eight arguments are forwarded unchanged; the callback's i and t are the status code
        // and created comment.
        ForumApi
            .addGoodsComment(
                mView?.getContext0(), commentId, reId, content,
                state, needSynchron, atType, atId,
                object : ResultCallback<AddCommentBean> {
                    override fun callBack(i: Int, t: AddCommentBean?) {
                        handleLoginExpired(i)
                        if (isAttached) {
                            singleListener.callBack(i, t)
                        }
                    }
                })
    }

    /**
     * Unlike the other ForumApi calls, this one takes its context from getContext() instead of
     * mView?.getContext0().
     */
    fun loadUserInfo(names: ArrayList<String>, codeDataListener: ResultCallback<List<UserInfo>>) {
        if (!checkNetwork()) return
        ForumApi
            .getUsersByNames(getContext(), names, object : ResultCallback<List<UserInfo>> {
                override fun callBack(postCode: Int, result: List<UserInfo>?) {
                    handleLoginExpired(postCode)
                    // The listener only hears of success: any non-1 code is passed to
                    // handleLoginExpired and then dropped.
                    if (postCode == 1 && isAttached) codeDataListener.callBack(postCode, result)

                }
            })
    }

    //转换金额
    private class PriceFormatter : Function<Double, String> {
        /**
         * Delegates to NumberFormatter.formatTwoDecimals, so the price string keeps two decimals.
         */
        override fun apply(t: Double): String {
            return NumberFormatter.formatTwoDecimals(t)
        }
    }

    //得到差值
    private class DuringFormatter(val start: Long?, val end: Long?) : Function<Long, String> {

        /**
         * Ignores t and formats the gap between the start and end values given at construction;
         * both may be null.
         */
        override fun apply(t: Long): String {
            return DateFormatter.formatRelativeTime(start, end)
        }

    }


}
