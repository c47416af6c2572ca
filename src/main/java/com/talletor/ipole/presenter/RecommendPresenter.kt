/*
 * Loads recommended users for a RecommendUserView and sends follow requests for a target. Both
 * methods return early without a network, run their result through handleLoginExpired and deliver
 * only while a view is attached. Users come through RxRequest with an ApiObserver, while the
 * follow request uses a ForumApi callback.
 */
package com.talletor.ipole.presenter

import com.talletor.ipole.api.ForumApi
import com.talletor.ipole.base.BasePresenter
import com.talletor.ipole.bean.BaseListData
import com.talletor.ipole.bean.RecommendUser
import com.talletor.ipole.http.ApiManager
import com.talletor.ipole.http.ApiObserver
import com.talletor.ipole.http.RxRequest
import com.talletor.ipole.listener.ResultCallback
import com.talletor.ipole.ui.main.home.RecommendUserView

/**
 * Presenter for recommended users.
 */
class RecommendPresenter :
        BasePresenter<RecommendUserView>() {

    /**
     * Loads the recommended users and hands them to the view.
     */
    fun loadRecommendUsers(showLoading: Boolean) {
        if (!checkNetwork()) return

        val observable = ApiManager.instance.api.getRecommendUsers()
        // mView is passed to ApiObserver so its loading handling can reach the view when
        // showLoading is true.
        RxRequest<Any>().execute(observable, object: ApiObserver<Any>(getContext(), showLoading, mView) {

            override fun onNext(data: Any) {
                handleResult(data as BaseListData<RecommendUser>)
            }

            private fun handleResult(result: BaseListData<RecommendUser>) {
                // The status goes to handleLoginExpired whatever its value; the list is handed on
                // even when the status is not 1.
                super.onNext(result)
                handleLoginExpired (result.status)
                if (isAttached) {
                    // result.data goes to the view as it is; when it is null, null is passed.
                    mView?.recommendUser(result.data)
                }
            }

            override fun onError(e: Throwable) {
                super.onError(e)
            }
        })
    }

    /**
     * Sends the request for the target and forwards the result to [singleListener]
     * while the view is attached.
     */
    fun followUser(targetId: Int, targetType: String, follow: Boolean, singleListener: ResultCallback<String>) {
        if (!checkNetwork()) return
        // Passes mView?.getContext0(), which is null when no view is set.
        ForumApi.reportContent(
                mView?.getContext0(),
                targetId,
                targetType,
                follow,
                object : ResultCallback<String> {
                    override fun callBack(code: Int, data: String?) {
                        notifyFollow(code, data as String?)
                    }

                    private fun notifyFollow(code: Int, content: String?) {
                        // The callback code is treated as a status for handleLoginExpired before
                        // the listener is called.
                        handleLoginExpired(code)
                        if (isAttached) {
                            singleListener.callBack(code, content)
                        }
                    }
                })
    }

}
