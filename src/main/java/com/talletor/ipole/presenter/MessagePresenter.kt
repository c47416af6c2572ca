/*
 * Presenter for a ReplyMeView message screen: it fetches the user's "reply" messages page by page,
 * reshapes message lists off the main thread, and forwards comment, operation and read requests to
 * ForumApi. Each reshaping step runs a one-shot Flowable on a new thread, delivers its result on
 * the main thread, and hands the Disposable to addDisposable. Calls back to the view or to
 * listeners happen only while isAttached is true, and network-bound methods return silently when
 * checkNetwork fails. A status of 1 counts as success; any other status shows the server message
 * as a toast.
 */
package com.talletor.ipole.presenter

import android.text.TextUtils
import com.talletor.ipole.api.ForumApi
import com.talletor.ipole.base.BasePresenter
import com.talletor.ipole.bean.BaseData
import com.talletor.ipole.bean.MsgListBean
import com.talletor.ipole.bean.MsgMainBean
import com.talletor.ipole.bean.PostAddComment
import com.talletor.ipole.http.ApiManager
import com.talletor.ipole.http.ApiObserver
import com.talletor.ipole.http.RxRequest
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.listener.ResultCallback
import com.talletor.ipole.ui.message.interaction.ReplyMeView
import com.talletor.ipole.utils.MessageGrouper
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

// 消息页面相关内容
class MessagePresenter : BasePresenter<ReplyMeView>() {

    /**
     * 获取自己的互动消息
     */
    fun loadReplies(page: Int, isShow: Boolean) {
        // Without a network, the method returns and the view gets nothing for this page.
        if (!checkNetwork())
            return
        val rxRequest = RxRequest<BaseData<MsgMainBean>>()
        // Asks for 20 messages of type "reply" on the given page; isShow and mView are handed to
        // ApiObserver.
        rxRequest.execute(
            ApiManager.instance.api.getMessages("reply", page, 20),
            object : ApiObserver<BaseData<MsgMainBean>>(getContext(), isShow, mView) {
                override fun onNext(result: BaseData<MsgMainBean>) {
                    super.onNext(result)
                    // Runs before the status test, so every response, successful or not, is
                    // checked for an expired login.
                    handleLoginExpired(result.status)
                    if (result.status == 1) {
                        // Grouping by MsgMainToListMapper runs on a new thread, and the result
                        // reaches mView.replyMe on the main thread; if mView is null by then,
                        // nothing is shown.
                        val addDisposable = Flowable.just(result)
                            .map(MsgMainToListMapper)
                            .subscribeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(Consumer<ArrayList<MsgListBean>> { abeans ->
                                mView?.replyMe(
                                    abeans
                                )
                            })
                        addDisposable(addDisposable)
                    } else {
                        // A null msg becomes empty toast text.
                        showToast(result.msg ?: "")
                    }
                }
            })
    }

    /**
     * The lock covers only building the pipeline, because subscribe returns at once and the
     * mapping runs later on its own thread.
     */
    @Synchronized
    fun convertMessages(data: List<MsgListBean>, callback: KeyWordListener<List<MsgListBean>>?) {
        val addDisposable = Flowable.just(data)
            .map(MessageListMapper)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<ArrayList<MsgListBean>> { data ->
                if (isAttached) {
                    // Skipped if the view detached while the list was being rebuilt.
                    callback?.accept(data)
                }
            })
        addDisposable(addDisposable)
    }

    // 添加评论
    fun addComment(
        commentId: Int?,
        comType: Int?,
        content: CharSequence,
        type: Int,
        appKey: Boolean,
        appVersion: Int,
        sType: Int,
        atIds: ArrayList<Int>,
        singleListener: ResultCallback<PostAddComment>
    ) {
        // Null ids, empty content or no network all end the call silently, so singleListener is
        // never called in those cases.
        if (commentId == null || comType == null)
            return
        if (TextUtils.isEmpty(content))
            return
        if (!checkNetwork())
            return
        // With no view attached, null is passed as the first argument.
        ForumApi.addPostComment(mView?.getActivity0(), commentId, comType, content, type, appKey, appVersion,
            sType, atIds,
            // 中转层，为了避免回调口出现view空指针
            object : ResultCallback<PostAddComment> {
                override fun callBack(result: Int, data: PostAddComment?) {
                    // Login expiry is checked against the raw result code even after the view has
                    // detached.
                    handleLoginExpired(result)
                    if (isAttached) {
                        singleListener.callBack(result, data)
                    }
                }
            })
    }

    // 操作
    fun sendOperation(op: String, codeDataListener: ResultCallback<Any?>) {
        // No network check is made here; the wrapper only drops the result once the view has
        // detached.
        ForumApi.doOperation(op, object : ResultCallback<Any?> {
            override fun callBack(result: Int, data: Any?) {
                if (isAttached) {
                    codeDataListener.callBack(result, data)
                }
            }
        })
    }

    /**
     * Calls ForumApi.markMessageRead for uid and relays its String result while attached.
     */
    fun fetchName(uid: Int, codeDataListener: ResultCallback<String>) {
        ForumApi.markMessageRead(getContext(), uid, object : ResultCallback<String> {
            override fun callBack(result: Int, data: String?) {
                if (isAttached) {
                    codeDataListener.callBack(result, data)
                }
            }
        })
    }

    /**
     * Tests whether any message has time equal to maxTime and a positive msgId. If none does,
     * callback receives uid - 1, so uid 5 yields 4.
     */
    fun checkUnread(list: ArrayList<MsgListBean>?, maxTime: Int?, uid: Int, callback: KeyWordListener<Int>?) {
        // A null or empty list does no work and gives no callback.
        if (list.isNullOrEmpty())
            return
        val addDisposable = Flowable.just(list)
            .map(MessageTimePredicate(list, maxTime))
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<Boolean> { isAll ->
                if (isAttached && !isAll) {
                    callback?.accept(uid - 1)
                }
            })
        addDisposable(addDisposable)
    }

    /**
     * Used by loadReplies: turns the whole response into the list for replyMe through
     * MessageGrouper.groupMessages.
     */
    internal object MsgMainToListMapper : Function<BaseData<MsgMainBean>, ArrayList<MsgListBean>> {
        override fun apply(result0: BaseData<MsgMainBean>): ArrayList<MsgListBean>? {
            return MessageGrouper.groupMessages(result0)
        }
    }

    /**
     * Used by convertMessages to pass the list through MessageGrouper.buildSections.
     */
    internal object MessageListMapper : Function<List<MsgListBean>, ArrayList<MsgListBean>> {
        override fun apply(data0: List<MsgListBean>): ArrayList<MsgListBean>? {
            return MessageGrouper.buildSections(data0)
        }
    }

    /**
     * Scans the list given to the constructor, not the one passed to apply, and returns true at
     * the first message whose time equals maxTime and whose msgId is above zero; a null msgId
     * counts as 0 and never matches. Example: times [10, 12], ids [3, null] and maxTime 12 give
     * false, because the message at time 12 has no id.
     */
    private class MessageTimePredicate constructor(
        private val allMessages: ArrayList<MsgListBean>,
        private val maxTime: Int?
    ) : Function<ArrayList<MsgListBean>, Boolean> {
        override fun apply(bean: ArrayList<MsgListBean>): Boolean {
            for (msgListBean in allMessages) {
                val id = msgListBean.msgId
                    ?: 0
                if (msgListBean.time == maxTime && id > 0) {
                    return true
                }
            }
            return false
        }
    }
}
