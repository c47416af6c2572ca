package com.talletor.ipole.presenter

import com.talletor.ipole.base.BasePresenter
import com.talletor.ipole.base.BaseView
import com.talletor.ipole.bean.BaseData
import com.talletor.ipole.bean.MsgListBean
import com.talletor.ipole.bean.MsgMainBean
import com.talletor.ipole.http.ApiManager
import com.talletor.ipole.http.ApiObserver
import com.talletor.ipole.http.RxRequest
import com.talletor.ipole.utils.MessageGrouper
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

/**
 * Presenter for the "at" message list.
 */
class AtMessagePresenter : BasePresenter<BaseView>() {

    /**
     * @param methor_Type the key the result is passed on with
     * @param page the page to load
     * @param showLoading whether to show the loading indicator
     */
    fun loadAtMessages(methor_Type: String, page: Int, showLoading: Boolean) {
        if (!checkNetwork()) return

        val observable = ApiManager.instance.api.getMessages(("at"), (page), (20))
        RxRequest<Any>().execute(observable, object :
            ApiObserver<Any>(getContext(), showLoading, mView) {

            override fun onNext(data: Any) {
                handleResult(data as BaseData<MsgMainBean>)
            }

            private fun handleResult(result: BaseData<MsgMainBean>) {
                super.onNext(result)
                handleLoginExpired(result.status)
                if (result.status == 1) {
                    addDisposable(Flowable.just(result)
                            .map(AtResultToListMapper)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe {
                                val list = it as ArrayList<MsgListBean>
                                sendToView(methor_Type, list)
                            })
                } else {
                    showToast(result.msg ?: "")
                }
            }
        })
    }

    /**
     * Groups the messages of a result into a list.
     */
    object AtResultToListMapper :
            Function<Any, Any> {

        override fun apply(data: Any): Any {
            return extractList(data as BaseData<MsgMainBean>)
        }

        /**
         * @param result the loaded result
         * @return the grouped messages
         */
        private fun extractList(result: BaseData<MsgMainBean>): ArrayList<MsgListBean> {
            return MessageGrouper.groupMessages(result)
        }
    }
}
