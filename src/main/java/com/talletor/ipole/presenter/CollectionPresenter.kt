/*
 * Backs the collection screen: loadCollections fetches one page of collected items for the view,
 * and deleteCollections removes the selected ones. Selected entries are split by kind, posts going
 * to one batch deleteCollect call with their postIds and goods each getting their own collectGoods
 * call with implement set to false. Status 1 counts as success; otherwise the server msg is
 * toasted.
 */
package com.talletor.ipole.presenter

import com.talletor.ipole.R
import com.talletor.ipole.base.BasePresenter
import com.talletor.ipole.bean.BaseData
import com.talletor.ipole.bean.CollectBean
import com.talletor.ipole.bean.CollectBody
import com.talletor.ipole.bean.CollectListBean
import com.talletor.ipole.bean.DataBody
import com.talletor.ipole.http.ApiManager
import com.talletor.ipole.http.ApiObserver
import com.talletor.ipole.http.RxRequest
import com.talletor.ipole.ui.userinfo.view.CollectView

/**
 * 收藏
 */
class CollectionPresenter : BasePresenter<CollectView>() {

    fun loadCollections(page: Int, showLoading: Boolean) {
        if (!checkNetwork()) {
            return
        }
        // The page size is fixed at 21; the caller supplies only the page number.
        RxRequest<BaseData<CollectBody>>().execute(ApiManager.instance.api.getCollections(page, 21), object : ApiObserver<BaseData<CollectBody>>(getContext(), showLoading, mView) {
            override fun onNext(result: BaseData<CollectBody>) {
                super.onNext(result)
                handleLoginExpired(result.status)
                if (result.status == 1) {
                    mView?.collection(result.data)
                } else {
                    showToast(result.msg ?: "")
                }
            }
        })
    }

    fun deleteCollections(list: ArrayList<CollectListBean>?) {
        if (list.isNullOrEmpty()) {
            showToast(R.string.please_choose)
            return
        }
        val ids = ArrayList<Int>()
        val goodsIds = ArrayList<Int>()
        // The ids sent are postId values, not collection ids. Only selected entries with a
        // non-null, positive postId are kept; selected goods (no postId) are un-collected through
        // their own goods collect endpoint.
        for (info in list) {
            if (info.selected) {
                val postId = info.postId
                if (postId != null && postId > 0) {
                    ids.add(postId)
                } else if ((info.goodsId ?: 0) > 0) {
                    goodsIds.add(info.goodsId!!)
                }
            }
        }
        if (!checkNetwork()) {
            return
        }
        // Each goods request is fired independently and not awaited; failures only toast, and the
        // deleteCollect request below is sent right after without depending on their outcome.
        for (goodsId in goodsIds) {
            RxRequest<BaseData<CollectBean>>().execute(ApiManager.instance.api.collectGoods(goodsId, DataBody().add("implement", false)), object : ApiObserver<BaseData<CollectBean>>() {
                override fun onNext(result: BaseData<CollectBean>) {
                    handleLoginExpired(result.status)
                    if (result.status != 1) {
                        showToast(result.msg ?: "")
                    }
                }
            })
        }
        val body = DataBody().add("ids", ids.toList())
        // Only this request gets the context and loading flag, and only its success reaches the
        // view through deleteCollect.
        RxRequest<BaseData<Any>>().execute(ApiManager.instance.api.deleteCollect(body), object : ApiObserver<BaseData<Any>>(getContext(), true) {
            override fun onNext(result: BaseData<Any>) {
                super.onNext(result)
                handleLoginExpired(result.status)
                if (result.status == 1) {
                    mView?.deleteCollect(result.data)
                } else {
                    showToast(result.msg ?: "")
                }
            }
        })
    }
}
