/*
 * Loads the "like" page of messages and reshapes message lists off the main thread for a
 * LikeMeView. A network result arrives through RxRequest and an ApiObserver; on status 1 it is
 * grouped by MessageGrouper on an io thread, and the list comes back on the main thread. The other
 * methods follow one shape: a Flowable.just of the input, a mapping Function object, then a
 * main-thread subscriber that checks isAttached before calling its listener. Every Flowable
 * subscription is registered with addDisposable.
 */
package com.talletor.ipole.presenter

import com.talletor.ipole.api.ForumApi
import com.talletor.ipole.base.BasePresenter
import com.talletor.ipole.bean.BaseData
import com.talletor.ipole.bean.MsgListBean
import com.talletor.ipole.bean.MsgMainBean
import com.talletor.ipole.http.ApiManager
import com.talletor.ipole.http.ApiObserver
import com.talletor.ipole.http.RxRequest
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.listener.ResultCallback
import com.talletor.ipole.ui.message.interaction.LikeMeView
import com.talletor.ipole.utils.MessageGrouper
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

/**
 * Presenter for the "like" message list.
 */
class LikeMessagePresenter :
        BasePresenter<LikeMeView>() {

    fun loadLikeMessages(methor_Type: String, page: Int, showLoading: Boolean) {
        // When checkNetwork reports false, the method returns before any request, callback or
        // loading indicator.
        if (!checkNetwork()) return
        // Asks for page [page] of the "like" messages, 20 per page.
        val observable = ApiManager.instance.api.getMessages(("like"), (page), (20))
        RxRequest<Any>().execute(observable, object : ApiObserver<Any>(getContext(), showLoading, mView) {
            override fun onNext(data: Any) {
                // The unchecked cast throws ClassCastException if the response is not a BaseData;
                // the generic type is not checked at runtime.
                handleResult(data as BaseData<MsgMainBean>)
            }

            private fun handleResult(result: BaseData<MsgMainBean>) {
                // Lets ApiObserver handle the result first, and the status is then passed to
                // handleLoginExpired before it is tested here.
                super.onNext(result)
                handleLoginExpired(result.status)
                // Status 1 is the only success case; any other status shows result.msg, or an
                // empty string when msg is null.
                if (result.status == 1) {
                    // Grouping runs on an io thread and delivery runs on the main thread, so
                    // MessageGrouper never works on the UI thread.
                    addDisposable(Flowable.just(result)
                            .map(ResultToListMapper)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe {
                                val list = it as ArrayList<MsgListBean>
                                // mView?. skips delivery when no view is set.
                                mView?.likeMe(list)
                            })
                } else {
                    showToast(result.msg ?: "")
                }
            }
        })
    }

    /**
     * Builds the sectioned list in the background and hands it to [listener]
     * while the view is attached.
     */
    @Synchronized
    fun convertMessages(list: List<MsgListBean>, listener: KeyWordListener<List<MsgListBean>>?) {
        // @Synchronized guards only the building of this subscription; the conversion itself runs
        // later on an io thread.
        addDisposable(Flowable.just(list)
                .map(ListConverter)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    val newList: ArrayList<MsgListBean> = it as ArrayList<MsgListBean>
                    // A detached view gets nothing: the built list is dropped without calling
                    // listener.
                    if (isAttached) {
                        listener?.accept(newList)
                    }
                })
    }

    /**
     * Runs the operation [op] and forwards the result to [codeDataListener] while the view is attached.
     */
    fun requestCode(op: String, codeDataListener: ResultCallback<Any>) {
        // ForumApi supplies the code and data; this wrapper only holds them back while no view is
        // attached.
        ForumApi.doOperation(op, object : ResultCallback<Any> {
            override fun callBack(code: Int, data: Any?) {
                if (isAttached)
                    codeDataListener.callBack(code, data)
            }
        })
    }

    /**
     * Sends the request for message [id] and forwards the result to [codeDataListener]
     * while the view is attached.
     */
    fun requestDetail(id: Int, codeDataListener: ResultCallback<String>) {
        ForumApi.markMessageRead(getContext(), id, object : ResultCallback<Any> {
            override fun callBack(code: Int, data: Any?) {
                // A null data passes through as null, while a value that is not a String throws
                // ClassCastException.
                val detailMessage = data as String?
                notifyDetail(code, detailMessage)
            }

            private fun notifyDetail(code: Int, detailMessage: String?) {
                if (isAttached)
                    codeDataListener.callBack(code, detailMessage)
            }
        })
    }

    /**
     * Passes count - 1 to [listener] unless [list] holds a message with the given [time]
     * and a positive id.
     */
    fun checkNewMessages(
            list: ArrayList<MsgListBean>?,
            time: Int?,
            count: Int,
            listener: KeyWordListener<Int>?)
    {
        // A null or empty list returns at once, so listener is not called and count is not
        // reduced.
        if (list == null || list.isEmpty())
            return
        addDisposable(Flowable.just(list)
                .map(UnreadCheckFunction(list, time))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    if (isAttached) {
                        val hasNew = it as Boolean
                        // Example: with count 5 and no message matching [time] with a positive id,
                        // listener receives 4; if one matches, listener is not called.
                        if (!hasNew) {
                            listener?.accept(count - 1)
                        }
                    }
                })
    }

    /**
     * Groups the messages of a result into a list.
     */
    object ResultToListMapper :
            Function<Any, Any> {

        override fun apply(data: Any): Any {
            // The input must be a BaseData, as produced by the network call above.
            return extractList(data as BaseData<MsgMainBean>)
        }

        private fun extractList(result: BaseData<MsgMainBean>): ArrayList<MsgListBean> {
            return MessageGrouper.groupMessages(result)
        }

    }

    /**
     * Builds the sectioned list from plain messages.
     */
    object ListConverter :
            Function<Any, Any> {

        override fun apply(data: Any): Any {
            // The input must be the List<MsgListBean> given to convertMessages.
            return convertList(data as List<MsgListBean>)
        }

        private fun convertList(data: List<MsgListBean>): ArrayList<MsgListBean> {
            return MessageGrouper.buildSections(data)
        }

    }

    /**
     * Tells whether [list] holds a message with the given [time] and a positive id.
     */
    class UnreadCheckFunction(
            private val list: ArrayList<MsgListBean>,
            private val time: Int?
    ) :
            Function<Any, Any> {

        override fun apply(data: Any): Any {
            // The emitted data is cast, but hasNewMessage reads the list given to the constructor.
            return hasNewMessage(data as ArrayList<MsgListBean>)
        }

        private fun hasNewMessage(data: ArrayList<MsgListBean>): Boolean {
            for (oldBean in list) {
                // A null msgId counts as 0, so such a message never matches.
                val oldId = oldBean.msgId ?: 0
                // The loop stops at the first match; a null [time] can match only a message whose
                // time is also null.
                if (oldBean.time == time && oldId > 0) {
                    return true
                }
            }
            return false
        }
    }
}
