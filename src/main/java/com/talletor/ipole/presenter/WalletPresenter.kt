/*
 * Handles the wallet screens: loading the balance and its details, binding an Alipay account,
 * withdrawing, drawing a lottery and reading an activity flag. Each public method returns without
 * a request when checkNetwork fails, and every method except loadActivityStatus checks login
 * expiry on each response and forwards data to the view only when status is 1. Bind and withdraw
 * toast the server message on both success and failure, while the lottery and detail loads fail
 * silently.
 */
package com.talletor.ipole.presenter

import com.talletor.ipole.R
import com.talletor.ipole.api.ForumApi
import com.talletor.ipole.base.BasePresenter
import com.talletor.ipole.bean.BalanceBean
import com.talletor.ipole.bean.BalanceDetailBean
import com.talletor.ipole.bean.BaseData
import com.talletor.ipole.bean.BaseListData
import com.talletor.ipole.bean.DataBody
import com.talletor.ipole.bean.OperateAliPayBean
import com.talletor.ipole.bean.ShowActivityBean
import com.talletor.ipole.global.AppConfig
import com.talletor.ipole.http.ApiManager
import com.talletor.ipole.http.ApiObserver
import com.talletor.ipole.http.RxRequest
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.listener.ResultCallback
import com.talletor.ipole.ui.share.contract.BalanceView

/**
 * 钱包
 */
class WalletPresenter : BasePresenter<BalanceView>() {

    fun loadBalance() {
        if (!checkNetwork()) {
            return
        }
        val userId = userId
        val body = DataBody().add("userId", userId)
        RxRequest<BaseData<BalanceBean>>().execute(ApiManager.instance.api.getShowBalance(body), object : ApiObserver<BaseData<BalanceBean>>() {
            override fun onNext(result: BaseData<BalanceBean>) {
                super.onNext(result)
                handleLoginExpired(result.status)
                if (result.status == 1) {
                    mView?.showBalance(result.data)
                } else {
                    showToast(result.msg ?: "")
                }
            }
        })
    }

    fun bindAliPay(account: String?, realName: String?) {
        if (!checkNetwork()) {
            return
        }
        // Inputs are validated only after the network check, so offline the empty-field prompts
        // never appear; account is checked before realName, so at most one prompt shows per call.
        if (account.isNullOrEmpty()) {
            showToast(R.string.account_info)
            return
        }
        if (realName.isNullOrEmpty()) {
            showToast(R.string.real_name_info)
            return
        }
        val userId = userId
        val body = DataBody().add("account", account).add("realName", realName).add("userId", userId)
        RxRequest<BaseData<OperateAliPayBean>>().execute(ApiManager.instance.api.operateAliPay(body), object : ApiObserver<BaseData<OperateAliPayBean>>(getContext(), true) {
            override fun onNext(result: BaseData<OperateAliPayBean>) {
                super.onNext(result)
                handleLoginExpired(result.status)
                showToast(result.msg ?: "")
                if (result.status == 1) {
                    mView?.operateAliPay(result.data)
                }
            }
        })
    }

    fun withdraw(amount: String?) {
        if (!checkNetwork()) {
            return
        }
        // A null amount returns silently; otherwise the string must parse as a Double, e.g.
        // "12.50" is sent as 12.5 alongside userId.
        if (amount == null) {
            return
        }
        val cash = amount.toDouble()
        val userId = userId
        val body = DataBody().add("amount", cash).add("userId", userId)
        RxRequest<BaseData<String>>().execute(ApiManager.instance.api.withdraw(body), object : ApiObserver<BaseData<String>>(getContext(), true) {
            override fun onNext(result: BaseData<String>) {
                super.onNext(result)
                handleLoginExpired(result.status)
                showToast(result.msg ?: "")
                if (result.status == 1) {
                    mView?.withdraw()
                }
            }
        })
    }

    fun loadLottery() {
        if (!checkNetwork()) {
            return
        }
        // No body is sent; the returned Double goes straight to the view, and a non-1 status
        // produces neither a toast nor a view call.
        RxRequest<BaseData<Double>>().execute(ApiManager.instance.api.drawLottery(), object : ApiObserver<BaseData<Double>>(getContext(), true) {
            override fun onNext(result: BaseData<Double>) {
                super.onNext(result)
                handleLoginExpired(result.status)
                if (result.status == 1) {
                    mView?.lottery(result.data)
                }
            }
        })
    }

    fun loadBalanceDetails(showLoading: Boolean) {
        if (!checkNetwork()) {
            return
        }
        // Unlike loadBalance, no body is sent, and the observer gets the view and the showLoading
        // flag.
        RxRequest<BaseListData<BalanceDetailBean>>().execute(ApiManager.instance.api.getBalanceDetails(), object : ApiObserver<BaseListData<BalanceDetailBean>>(getContext(), showLoading, mView) {
            override fun onNext(result: BaseListData<BalanceDetailBean>) {
                super.onNext(result)
                handleLoginExpired(result.status)
                if (result.status == 1) {
                    mView?.balance(result.data)
                }
            }
        })
    }

    fun loadActivityStatus(singleListener: KeyWordListener<Int?>) {
        if (!checkNetwork()) {
            return
        }
        ForumApi.getActivityList(object : ResultCallback<List<ShowActivityBean>> {
            override fun callBack(status: Int, data: List<ShowActivityBean>?) {
                // The value is the first activity's status only when the call succeeded and that
                // first entry has id 1, e.g. [{id 1, status 2}] gives 2 and [{id 3, status 2}]
                // gives 0; a failure, a null or empty list, or a null status also gives 0.
                val act = if (status == 1) data else null
                val value = if (act.isNullOrEmpty()) {
                    0
                } else {
                    if (act[0].id == 1) act[0].status ?: 0 else 0
                }
                // AppConfig.maxCount is written before the attach check, so the global is updated
                // even when the view is gone; only the listener call is skipped.
                AppConfig.maxCount = value
                if (!isAttached) {
                    return
                }
                singleListener.accept(value)
            }
        })
    }
}
