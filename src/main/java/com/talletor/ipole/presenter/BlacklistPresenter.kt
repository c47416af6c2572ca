/*
 * Drives the blacklist screen: loadBlacklist fetches the blocked users and hands them to the
 * attached view, and removeBlacklisted sends the ids of the entries the view marked as selected.
 * Both return early without a request when checkNetwork fails, and both treat status 1 as success
 * and toast the server msg otherwise, or an empty string when msg is null.
 */
package com.talletor.ipole.presenter

import com.talletor.ipole.R
import com.talletor.ipole.base.BasePresenter
import com.talletor.ipole.bean.BaseData
import com.talletor.ipole.bean.BaseListData
import com.talletor.ipole.bean.BlackListUserBean
import com.talletor.ipole.bean.DataBody
import com.talletor.ipole.bean.EventRefresh
import com.talletor.ipole.http.ApiManager
import com.talletor.ipole.http.ApiObserver
import com.talletor.ipole.http.RxRequest
import com.talletor.ipole.ui.set.contract.BlacklistView

/**
 * 黑名单
 */
class BlacklistPresenter : BasePresenter<BlacklistView>() {

    /**
     * showLoading and the view are passed to ApiObserver, and login expiry is checked on every
     * response before the status branch.
     */
    fun loadBlacklist(showLoading: Boolean) {
        if (!checkNetwork()) {
            return
        }
        RxRequest<BaseListData<BlackListUserBean>>().execute(ApiManager.instance.api.getBlacklist(), object : ApiObserver<BaseListData<BlackListUserBean>>(getContext(), showLoading, mView) {
            override fun onNext(result: BaseListData<BlackListUserBean>) {
                super.onNext(result)
                handleLoginExpired(result.status)
                if (result.status == 1) {
                    mView?.blacklist(result.data)
                } else {
                    showToast(result.msg ?: "")
                }
            }
        })
    }

    /**
     * Two separate guards prompt please_choose: a null or empty list, and a list where nothing
     * selected has a positive userId, e.g. a selected entry with userId 0 or null is dropped. Both
     * run before the network check, so the prompt appears even offline.
     */
    fun removeBlacklisted(list: ArrayList<BlackListUserBean>?) {
        if (list.isNullOrEmpty()) {
            showToast(R.string.please_choose)
            return
        }
        val ids = ArrayList<Int>()
        for (info in list) {
            if (info.selected) {
                val id = info.userId
                if (id != null && id > 0) {
                    ids.add(id)
                }
            }
        }
        if (ids.isEmpty()) {
            showToast(R.string.please_choose)
            return
        }
        if (!checkNetwork()) {
            return
        }
        val body = DataBody().add("ids", ids.toList())
        RxRequest<BaseData<String>>().execute(ApiManager.instance.api.removeFromBlacklist(body), object : ApiObserver<BaseData<String>>(getContext(), true) {
            override fun onNext(result: BaseData<String>) {
                super.onNext(result)
                handleLoginExpired(result.status)
                if (result.status == 1) {
                    mView?.removeBlack(result.data)
                    val refresh = EventRefresh()
                    refresh.refresh = "refreshUserInfo"
                    // Posted only after the view has been told, so subscribers to refreshUserInfo
                    // on the default EventBus reload user data after a removal.
                    org.greenrobot.eventbus.EventBus.getDefault().post(refresh)
                } else {
                    showToast(result.msg ?: "")
                }
            }
        })
    }
}
