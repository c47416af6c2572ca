/*
 * Sends a report about a target to the server. The method checks the network and its inputs, then
 * builds a body from the chosen aimIds, the target and the current user. On success it passes the
 * server's string reply to the view.
 */
package com.talletor.ipole.presenter

import com.talletor.ipole.R
import com.talletor.ipole.base.BasePresenter
import com.talletor.ipole.bean.BaseData
import com.talletor.ipole.bean.DataBody
import com.talletor.ipole.http.ApiManager
import com.talletor.ipole.http.ApiObserver
import com.talletor.ipole.http.RxRequest
import com.talletor.ipole.ui.set.contract.AccusationView

class AccusationPresenter : BasePresenter<AccusationView>() {

    fun accuse(aimIds: String, targetId: Int? , targetType: String?) {
        if (!checkNetwork()) return
        // A missing or zero target id, or a blank target type, ends the call silently. Only an
        // empty aimIds gets a toast.
        if (targetId == null || targetId == 0) return
        if (targetType.isNullOrEmpty()) return

        if (aimIds.isEmpty()) {
            showToast(getString2(R.string.please_choose_first))
            return
        }

        val body = DataBody()
                .add("aimIds", aimIds)
                .add("targetId", targetId)
                .add("targetType", targetType)
                .add("userId", userId)

        RxRequest<BaseData<String>>().execute(ApiManager.instance.api.reportUser(body), object : ApiObserver<BaseData<String>>() {
            override fun onResult(it: BaseData<String>) {
                // Status 1 means success, and the returned text is both shown as a toast and
                // handed to the view. Any other status shows only the server message.
                if (it.status == 1) {
                    showToast(it.data ?: "")
                    mView?.accusation(it.data)
                } else {
                    showToast(it.msg ?: "")
                }
            }
        })
    }

}
