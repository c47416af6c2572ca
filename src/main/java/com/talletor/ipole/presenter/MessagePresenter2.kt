/*
 * Loads "unLike" messages for an UnLikeMeView and reshapes message lists away from the main
 * thread. Each reshaping step wraps its input in Flowable.just and maps it on a new thread with
 * ResultConverter, ListConverter or MsgTimePredicate. It then observes on the Android main thread
 * and hands the Disposable to addDisposable. Results reach the view or the caller's listener only
 * while isAttached holds, except in bindMessages, which checks only for a null mView. runOperation
 * and fetchDetail relay ForumApi callbacks without a network check.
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
import com.talletor.ipole.ui.message.interaction.UnLikeMeView
import com.talletor.ipole.utils.MessageGrouper
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList

class MessagePresenter2 : BasePresenter<UnLikeMeView>() {

    fun loadUnLikeMessages(page: Int, showMsgView: Boolean) {
        if (!checkNetwork())
            return
        // Requests the fixed "unLike" category at 20 messages per page.
        val observable = ApiManager.instance.api.getMessages("unLike", page, 20)
        RxRequest<BaseData<MsgMainBean>>().execute(observable, object : ApiObserver<BaseData<MsgMainBean>>(getContext(), showMsgView, mView) {
            override fun onNext(t: BaseData<MsgMainBean>) {
                super.onNext(t)
                handleLoginExpired(t.status)
                if (t.status == 1) {
                    // Only status 1 reaches this chain. MessageGrouper.groupMessages runs on the
                    // new thread and bindMessages runs afterwards on the main thread.
                    val disposable = Flowable.just(t).map(ResultConverter).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe { bindMessages(it) }
                    addDisposable(disposable)
                } else {
                    showToast(t.msg ?: "")
                }
            }

            private fun bindMessages(list: ArrayList<MsgListBean>) {
                // A null mView drops the result; no isAttached check is made here.
                mView?.unLikeMe(list)
            }
        })
    }

    /**
     * The lock covers only building and subscribing the chain; the ListConverter mapping runs
     * later on the new thread, outside the lock.
     */
    @Synchronized
    fun dispatchMessageList(list: MutableList<MsgListBean>?, listener: KeyWordListener<MutableList<MsgListBean>>?) {
        val disposable = Flowable.just(list).map(ListConverter).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe { notifyList(it, listener) }
        addDisposable(disposable)
    }

    private fun notifyList(data: MutableList<MsgListBean>, listener: KeyWordListener<MutableList<MsgListBean>>?) {
        if (isAttached) {
            // Results that arrive after the view detaches are dropped, and a null listener also
            // drops them.
            listener?.accept(data)
        }
    }

    private object ListConverter : Function<MutableList<MsgListBean>?, ArrayList<MsgListBean>> {

        override fun apply(list: MutableList<MsgListBean>): ArrayList<MsgListBean> {
            return MessageGrouper.buildSections(list)
        }
    }

    /**
     * Unlike the other presenters' actions, this method makes no checkNetwork or
     * handleLoginExpired call; the status and data pass through unchanged while attached.
     */
    fun runOperation(op: String, codeDataListener: ResultCallback<Any>) {
        ForumApi.doOperation(op, object : ResultCallback<Any> {
            override fun callBack(status: Int, data: Any?) {
                if (isAttached)
                    codeDataListener.callBack(status, data)
            }
        })
    }

    fun fetchDetail(msgId: Int, codeDataListener: ResultCallback<String>) {
        // Uses getContext() rather than mView?.getContext0(), and relays the callback only while
        // attached.
        ForumApi.markMessageRead(getContext(), msgId, object : ResultCallback<String> {
            override fun callBack(status: Int, data: String?) {
                onFetched(status, data)
            }

            private fun onFetched(status: Int, data: String?) {
                if (isAttached) {
                    codeDataListener.callBack(status, data)
                }
            }
        })
    }

    fun deleteMessages(list: ArrayList<MsgListBean>?, time: Int?, position: Int, listener: KeyWordListener<Int>?) {
        // A null or empty list returns at once, so the listener never fires and nothing is
        // subscribed.
        if (list.isNullOrEmpty())
            return
        // The same list reference goes into Flowable.just and into the MsgTimePredicate
        // constructor, and apply scans the constructor's reference.
        val disposable = Flowable.just(list).map(MsgTimePredicate(list, time)).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe {
            handleDeleted(it, position, listener)
        }
        addDisposable(disposable)
    }

    private fun handleDeleted(deleted: Boolean, position: Int, listener: KeyWordListener<Int>?) {
        if (isAttached) {
            // The listener fires only when the predicate found no match. For example, position 5
            // yields 4. A match gives no callback at all.
            if (!deleted)
                listener?.accept(position - 1)
        }
    }

    // true when a message of the list has the given time and a positive id
    private class MsgTimePredicate(private var list: ArrayList<MsgListBean>, private val time: Int?) : Function<ArrayList<MsgListBean>, Boolean> {
        /**
         * Scans in order and stops at the first item whose time equals time and whose msgId, with
         * null read as 0, is above 0. With a null time, a match needs item.time to equal null as
         * well.
         */
        override fun apply(it: ArrayList<MsgListBean>): Boolean {
            var hasId = false
            for (item in list) {
                val msgId = item.msgId ?: 0
                if (item.time == time && msgId > 0) {
                    hasId = true
                    break
                }
            }
            return hasId
        }

    }
}
