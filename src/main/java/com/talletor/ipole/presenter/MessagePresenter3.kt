/*
 * A presenter for the at-me message screen that fetches pages of mentions, regroups message lists,
 * forwards message operations and read marks, and checks a list for a given message. Network
 * results pass through ApiObserver. Any reshaping runs on a new thread, and the result is
 * delivered on the main thread. Each Rx subscription is registered with addDisposable, and most
 * callbacks to the caller are guarded by isAttached, so a detached view receives nothing.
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
import com.talletor.ipole.ui.message.interaction.AtMeView
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * 消息展示presenter,AtMe view;
 */
class MessagePresenter3 : BasePresenter<AtMeView>() {

    /**
     * 获取@我的消息列表;
     */
    fun loadAtMessages(page: Int, needLoading: Boolean) {
        if (!checkNetwork())
            return;
        // The page size is fixed at 20 messages per request.
        RxRequest<BaseData<MsgMainBean>>().execute(ApiManager.instance.api.getMessages("at", page, 20), object : ApiObserver<BaseData<MsgMainBean>>(getContext(), needLoading, mView) {
            override fun onNext(result: BaseData<MsgMainBean>) {
                super.onNext(result)
                handleLoginExpired(result.status)
                // Only status 1 counts as success. Login expiry has already been checked, and any
                // other status shows the server message (an empty string when it is null) with
                // nothing sent to the view.
                if (result.status != 1) {
                    showToast(result.msg ?: "")
                    return;
                }

                // Grouping runs on a new thread, and the grouped list is handed to atMe on the
                // main thread.
                addDisposable(Flowable.just(result)
                        .map(MessageToListMapper)
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { sections ->
                            mView?.atMe(sections)
                        })
            }
        });
    }

    /**
     * 处理消息列表;
     */
    @Synchronized
    fun processMessageList(data: List<MsgListBean>, keyWordListener: KeyWordListener<List<MsgListBean>>?) {
        // The @Synchronized lock only covers building and subscribing this chain. The mapping
        // itself runs later on a new thread, so overlapping calls can deliver their results in any
        // order.
        addDisposable(Flowable.just(data)
                .map(ListMessageMapper)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { list ->
                    if (isAttached) {
                        keyWordListener?.accept(list)
                    }
                })
    }

    /**
     * 执行消息操作;
     */
    fun executeOperation(op: String, codeDataListener: ResultCallback<Any>) {
        // No network check is made here; the result is forwarded only while the view is attached.
        ForumApi.doOperation(op, object : ResultCallback<Any> {
            override fun callBack(code: Int, op: Any?) {
                if (isAttached) {
                    codeDataListener.callBack(code, op)
                }
            }
        });
    }

    /**
     * 标记一条消息已读;
     */
    fun fetchMessageData(msgId:Int, codeDataListener: ResultCallback<String>) {
        ForumApi.markMessageRead(getContext(), msgId,object :ResultCallback<String>{
            override fun callBack(actionCode: Int, result: String?) {
                if (isAttached) {
                    codeDataListener.callBack(actionCode, result)
                }
            }
        });
    }

    /**
     * 检查列表中是否有该时间的消息,没有则回调 needLoading - 1;
     */
    fun checkNewMessages(datas: ArrayList<MsgListBean>?, oldMsgId: Int?, needLoading: Int, keyWordListener: KeyWordListener<Int>?) {
        // Null or empty input returns at once, and the listener is never called.
        if (datas.isNullOrEmpty())
            return;
        addDisposable(Flowable.just(datas)
                .map(NewMessageFilter(datas, oldMsgId))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { hasNewMsg ->
                    if (isAttached && !hasNewMsg) {
                        // This fires only when no match is found, passing needLoading minus one;
                        // for example, needLoading 3 gives 2.
                        keyWordListener?.accept(needLoading - 1)
                    }
                })
    }
}
