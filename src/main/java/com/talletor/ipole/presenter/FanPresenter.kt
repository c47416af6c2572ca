/*
 * Loads a user's fans page by page and forwards report actions, reporting results back to the
 * view. loadFans sends a searchFans request through RxRequest with an ApiObserver. On status 1 it
 * passes t.data to sendToView under the caller's method_type key; on any other status it shows the
 * server message. fetchByTarget hands the report to ForumApi.reportContent and relays the result
 * to the caller's listener only while isAttached holds.
 */
package com.talletor.ipole.presenter

import com.talletor.ipole.api.ForumApi
import com.talletor.ipole.base.BasePresenter
import com.talletor.ipole.base.BaseView
import com.talletor.ipole.bean.BaseListData
import com.talletor.ipole.bean.FanBean
import com.talletor.ipole.http.ApiManager
import com.talletor.ipole.http.ApiObserver
import com.talletor.ipole.http.RxRequest
import com.talletor.ipole.listener.ResultCallback

class FanPresenter : BasePresenter<BaseView>() {

    fun loadFans(method_type: String, type: String?, uId: Int?, uId2: String?, page: Int, showFanView: Boolean) {
        // A null uId, or a null or empty type, ends the call before checkNetwork runs, so no
        // request is built.
        if (uId == null || type.isNullOrEmpty())
            return
        if (!checkNetwork())
            return

        // A null uId2 is sent as an empty string, and the page size is fixed at 15.
        val observable = ApiManager.instance.api.searchFans(uId2 ?: "", type, uId, page, 15)
        RxRequest<BaseListData<FanBean>>().execute(observable, object : ApiObserver<BaseListData<FanBean>>(getContext(), showFanView, mView) {

            override fun onNext(t: BaseListData<FanBean>) {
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
                if (isAttached) {
                    singleListener.callBack(status, data)
                }
            }
        })
    }
}
