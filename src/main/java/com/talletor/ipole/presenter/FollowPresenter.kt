/*
 * Loads follow lists and forwards report actions for a BaseView. loadFollowsByUser and loadFollows
 * differ only in endpoint. loadFollowsByUser uses searchFollows with the fixed type "user" and a
 * search key. loadFollows uses getFollowedTags with a role. Both ask for 10 per page and go
 * through RxRequest with an ApiObserver. On status 1 they send t.data to sendToView under
 * method_type; otherwise they toast the message. fetchByTarget relays a ForumApi.reportContent
 * result to the caller while attached.
 */
package com.talletor.ipole.presenter

import com.talletor.ipole.api.ForumApi
import com.talletor.ipole.base.BasePresenter
import com.talletor.ipole.base.BaseView
import com.talletor.ipole.bean.BaseListData
import com.talletor.ipole.bean.FollowBean
import com.talletor.ipole.http.ApiManager
import com.talletor.ipole.http.ApiObserver
import com.talletor.ipole.http.RxRequest
import com.talletor.ipole.listener.ResultCallback

class FollowPresenter : BasePresenter<BaseView>() {


    fun loadFollowsByUser(method_type: String, uId: Int?, key: String?, page: Int, showFollowView: Boolean) {
        if (!checkNetwork())
            return
        // Here checkNetwork runs before the uId null check, the reverse of FanPresenter.loadFans,
        // so a null uId still triggers the network check first.
        if (uId == null)
            return
        // A null key is sent as an empty string.
        val observable = ApiManager.instance.api.searchFollows(key ?: "", "user", uId, page, 10)
        RxRequest<BaseListData<FollowBean>>().execute(observable, object : ApiObserver<BaseListData<FollowBean>>(getContext(), showFollowView, mView) {
            override fun onNext(t: BaseListData<FollowBean>) {
                super.onNext(t)
                handleLoginExpired(t.status)
                if (t.status == 1) {
                    sendToView(method_type, t.data)
                } else {
                    showToast(t.msg ?: "")
                }
            }
        })
    }

    fun fetchByTarget(code: Int, targetType: String, isNot: Boolean, singleListener: ResultCallback<String>) {
        if (!checkNetwork())
            return
        ForumApi.reportContent(mView?.getContext0(), code, targetType, isNot, object : ResultCallback<String> {
            override fun callBack(status: Int, data: String?) {
                handleResult(status, data)
            }

            private fun handleResult(status: Int, data: String?) {
                handleLoginExpired(status)
                // handleLoginExpired gets the status before this check, so it runs even when the
                // view has detached; only the caller's listener is skipped.
                if (isAttached) {
                    singleListener.callBack(status, data)
                }
            }
        })
    }

    fun loadFollows(method_type: String, uId: Int, role: String?, page: Int, showFollowView: Boolean) {
        if (!checkNetwork())
            return
        // uId is non-null by type here, so there is no null guard; a null role is sent as an empty
        // string.
        val observable = ApiManager.instance.api.getFollowedTags(uId, role ?: "", page, 10)
        RxRequest<BaseListData<FollowBean>>().execute(observable, object : ApiObserver<BaseListData<FollowBean>>(getContext(), showFollowView, mView) {
            override fun onNext(t: BaseListData<FollowBean>) {
                super.onNext(t)
                handleLoginExpired(t.status)
                if (t.status == 1) {
                    sendToView(method_type, t.data)
                } else {
                    showToast(t.msg ?: "")
                }
            }
        })
    }
}
