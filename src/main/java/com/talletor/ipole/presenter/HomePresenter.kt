/*
 * Fetches home-screen data through the API and hands the results to a SearchTagView or to caller
 * callbacks. Every public method returns early when checkNetwork fails, then issues one request.
 * The three list loaders go through RxRequest with an ApiObserver, and the two toggles go through
 * ForumApi with a ResultCallback. Each response passes its status to handleLoginExpired before
 * anything reaches the view or the caller.
 */
package com.talletor.ipole.presenter

import com.talletor.ipole.api.ForumApi
import com.talletor.ipole.base.BasePresenter
import com.talletor.ipole.bean.BaseListData
import com.talletor.ipole.bean.Fashion
import com.talletor.ipole.bean.LikeBean
import com.talletor.ipole.bean.SearchPost
import com.talletor.ipole.bean.SearchTag
import com.talletor.ipole.http.ApiManager
import com.talletor.ipole.http.ApiObserver
import com.talletor.ipole.http.RxRequest
import com.talletor.ipole.listener.ResultCallback
import com.talletor.ipole.ui.main.home.SearchTagView

class HomePresenter : BasePresenter<SearchTagView>() {

    /**
     * Requests one page of 200 tags; the view gets the list only when status is 1, and any other
     * status reaches no one.
     */
    fun loadHomeTags(page: Int) {
        if (!checkNetwork()) return

        RxRequest<BaseListData<SearchTag>>().execute(ApiManager.instance.api.getHomeTags(page, 200),
            object : ApiObserver<BaseListData<SearchTag>>() {
                override fun onNext(result: BaseListData<SearchTag>) {
                    super.onNext(result)
                    handleLoginExpired(result.status)
                    if (result.status == 1) {
                        mView?.searchHomeTag(result.data)
                    }
                }

                // This override has an empty body, so the base ApiObserver error handling does not
                // run for this request.
                override fun onError(e: Throwable) {
                }
            })
    }

    /**
     * Loads 10 fashions per page and passes the data on whatever the status. method_type goes to
     * sendToView unchanged, while show, the context and the view go to ApiObserver.
     */
    fun loadFashion(method_type: String, page: Int, show: Boolean) {
        if (!checkNetwork()) return

        RxRequest<BaseListData<Fashion>>().execute(ApiManager.instance.api.getPopularFashions(page, 10),
            object : ApiObserver<BaseListData<Fashion>>(getContext(), show, mView) {
                override fun onNext(result: BaseListData<Fashion>) {
                    super.onNext(result)
                    handleLoginExpired(result.status)
                    sendToView(method_type, result.data)
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                }
            })
    }

    /**
     * Follows the same flow as loadFashion, but for recommended posts.
     */
    fun loadPosts(method_type: String, page: Int, show: Boolean) {
        if (!checkNetwork()) return

        RxRequest<BaseListData<SearchPost>>().execute(ApiManager.instance.api.getRecommendPosts(page, 10),
            object : ApiObserver<BaseListData<SearchPost>>(getContext(), show, mView) {
                override fun onNext(result: BaseListData<SearchPost>) {
                    super.onNext(result)
                    handleLoginExpired(result.status)
                    sendToView(method_type, result.data)
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                }
            })
    }

    /**
     * The caller's callback runs only while the presenter is still attached, so a reply that
     * arrives after detach is dropped; handleLoginExpired still runs either way.
     */
    fun toggleLike(targetId: Int, like: Boolean, codeDataListener: ResultCallback<LikeBean>) {
        if (!checkNetwork()) return

        ForumApi.likeComment(getContext(), targetId, like, object : ResultCallback<LikeBean> {
            override fun callBack(status: Int, data: LikeBean?) {
                handleLoginExpired(status)
                if (isAttached) {
                    codeDataListener.callBack(status, data)
                }
            }
        })
    }

    /**
     * The favorite flag and the target type go to ForumApi.reportContent, and the reply is
     * forwarded under the same attached check as toggleLike.
     */
    fun toggleFavorite(targetId: Int, targetType: String, favorite: Boolean, singleListener: ResultCallback<String>) {
        if (!checkNetwork()) return

        ForumApi.reportContent(getContext(), targetId, targetType, favorite,
            object : ResultCallback<String> {
                override fun callBack(status: Int, data: String?) {
                    handleLoginExpired(status)
                    if (isAttached) {
                        singleListener.callBack(status, data)
                    }
                }
            })
    }

}
