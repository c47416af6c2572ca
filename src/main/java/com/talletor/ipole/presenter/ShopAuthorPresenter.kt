/*
 * Backs the author and shop profile screen. It loads a profile, post lists and a goods list, and
 * carries out actions on posts and comments along with @-user and #-tag lookups. The load methods
 * take an observable from ApiManager.instance.api and run it through RxRequest with an
 * ApiObserver; each casts the response, calls handleLoginExpired, and hands data to ShopAuthorView
 * only on status 1. The action methods instead delegate to ForumApi, wrapping the caller's
 * listener in a ResultCallback that first reports login expiry. Each public method returns early
 * when checkNetwork() fails.
 */
package com.talletor.ipole.presenter

import android.text.TextUtils
import com.talletor.ipole.api.ForumApi
import com.talletor.ipole.base.BasePresenter
import com.talletor.ipole.bean.BaseData
import com.talletor.ipole.bean.BaseListData
import com.talletor.ipole.bean.ByAuthorBean
import com.talletor.ipole.bean.EventRefresh
import com.talletor.ipole.bean.LikeBean
import com.talletor.ipole.bean.PostAddComment
import com.talletor.ipole.bean.PubPostBean
import com.talletor.ipole.bean.ShopProdBean
import com.talletor.ipole.bean.ShopUserBean
import com.talletor.ipole.bean.Tags
import com.talletor.ipole.bean.UserInfo
import com.talletor.ipole.http.ApiManager
import com.talletor.ipole.http.ApiObserver
import com.talletor.ipole.http.RxRequest
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.listener.ResultCallback
import com.talletor.ipole.ui.shop.author.ShopAuthorView

class ShopAuthorPresenter : BasePresenter<ShopAuthorView>() {

    /**
     * Profile fetched with getAuthor. Non-1 statuses are dropped, and the empty onError discards
     * failures, so on error the view receives nothing.
     */
    fun loadAuthorInfo(authorId: Int) {
        if (!checkNetwork()) {
            return
        }
        val observable = ApiManager.instance.api.getAuthor(authorId)
        RxRequest<Any>().execute(observable, object : ApiObserver<Any>() {
            override fun onNext(response: Any) {
                response as BaseData<ShopUserBean>
                handleResult(response)
            }

            private fun handleResult(response: BaseData<ShopUserBean>) {
                handleLoginExpired(response.status)
                if (response.status == 1) {
                    mView?.author(response.data)
                }
            }

            override fun onError(throwable: Throwable) {
            }
        })
    }

    /**
     * Same flow as loadAuthorInfo but through getUser. Both feed mView.author, so the view gets
     * the same callback from either endpoint.
     */
    fun loadUserInfo(id: Int) {
        if (!checkNetwork()) {
            return
        }
        val observable = ApiManager.instance.api.getUser(id)
        RxRequest<Any>().execute(observable, object : ApiObserver<Any>() {
            override fun onNext(response: Any) {
                response as BaseData<ShopUserBean>
                handleResult(response)
            }

            private fun handleResult(response: BaseData<ShopUserBean>) {
                handleLoginExpired(response.status)
                if (response.status == 1) {
                    mView?.author(response.data)
                }
            }

            override fun onError(throwable: Throwable) {
            }
        })
    }

    /**
     * Unlike the profile loads, the list loads pass getContext(), isCacheData and the view into
     * the ApiObserver constructor. Paging values go straight to getPostsByAuthor.
     */
    fun loadAuthorList(id: Int, currentPage: Int, pageSize: Int, isCacheData: Boolean) {
        if (!checkNetwork()) {
            return
        }
        val observable = ApiManager.instance.api.getPostsByAuthor(id, currentPage, pageSize)
        RxRequest<Any>().execute(observable, object : ApiObserver<Any>(getContext(), isCacheData, mView) {
            override fun onNext(response: Any) {
                response as BaseListData<ByAuthorBean>
                handleResult(response)
            }

            private fun handleResult(response: BaseListData<ByAuthorBean>) {
                handleLoginExpired(response.status)
                if (response.status == 1) {
                    mView?.authorList(response.data)
                }
            }

            override fun onError(throwable: Throwable) {
            }
        })
    }

    /**
     * Requests getPostsByUser and returns its rows through mView.authorList, the same view method
     * that loadAuthorList uses.
     */
    fun loadAuthorFollowers(id: Int, currentPage: Int, pageSize: Int, isCacheData: Boolean) {
        if (!checkNetwork()) {
            return
        }
        val observable = ApiManager.instance.api.getPostsByUser(id, currentPage, pageSize)
        RxRequest<Any>().execute(observable, object : ApiObserver<Any>(getContext(), isCacheData, mView) {
            override fun onNext(response: Any) {
                response as BaseListData<ByAuthorBean>
                handleResult(response)
            }

            private fun handleResult(response: BaseListData<ByAuthorBean>) {
                handleLoginExpired(response.status)
                if (response.status == 1) {
                    mView?.authorList(response.data)
                }
            }

            override fun onError(throwable: Throwable) {
            }
        })
    }

    fun loadGoodsList(authorId: Int, page: Int, isCacheData: Boolean) {
        if (!checkNetwork()) {
            return
        }
        // The page size is fixed at 10 here, while the two post-list loads take pageSize from the
        // caller.
        val observable = ApiManager.instance.api.getGoodsByAuthor(authorId, page, 10)
        RxRequest<Any>().execute(observable, object : ApiObserver<Any>(getContext(), isCacheData, mView) {
            override fun onNext(response: Any) {
                response as BaseListData<ShopProdBean>

                handleResult(response)
            }

            private fun handleResult(response: BaseListData<ShopProdBean>) {
                handleLoginExpired(response.status)
                if (response.status == 1) {
                    mView?.goodsAuthor(response.data)
                }
            }

            override fun onError(throwable: Throwable) {
            }
        })
    }

    /**
     * Delegates to ForumApi.reportContent with the id, targetType and enable flag. The state and
     * message reach the listener unchanged, whether or not the call succeeded.
     */
    fun toggleFollow(id: Int, targetType: String, enable: Boolean, singleListener: ResultCallback<String>) {
        if (!checkNetwork()) {
            return
        }
        // The context comes from mView?.getContext0(), so it is null when no view is attached. The
        // result, success or not, is forwarded only while a view remains.
        ForumApi.reportContent(
            mView?.getContext0(),
            id,
            targetType,
            enable,
            object : ResultCallback<String> {
                override fun callBack(state: Int, msg: String?) {
                    handleLoginExpired(state)
                    if (isAttached) {
                        singleListener.callBack(state, msg)
                    }
                }
            }
        )
    }

    /**
     * Calls ForumApi.favoritePost with the id and enable flag. Every resulting state, not only
     * success, is passed on to codeDataListener while a view is attached.
     */
    fun sendCode(id: Int, enable: Boolean, codeDataListener: ResultCallback<Any>) {
        if (!checkNetwork()) {
            return
        }
        ForumApi.favoritePost(
            mView?.getContext0(),
            id,
            enable,
            object : ResultCallback<Any> {
                override fun callBack(state: Int, msg: Any?) {
                    handleLoginExpired(state)
                    if (isAttached) {
                        codeDataListener.callBack(state, msg)
                    }
                }
            }
        )
    }

    /**
     * Calls ForumApi.likeComment. The LikeBean may be null, and it is forwarded as is together
     * with the state.
     */
    fun likeTarget(id: Int, enable: Boolean, codeDataListener: ResultCallback<LikeBean>) {
        if (!checkNetwork()) {
            return
        }
        ForumApi.likeComment(
            mView?.getContext0(),
            id,
            enable,
            object : ResultCallback<LikeBean> {
                override fun callBack(state: Int, likeBean: LikeBean?) {
                    handleLoginExpired(state)
                    if (isAttached) {
                        codeDataListener.callBack(state, likeBean)
                    }
                }
            }
        )
    }

    /**
     * Same shape as likeTarget but through ForumApi.pointComment. Callers should expect every
     * state, with a possibly null LikeBean.
     */
    fun cancelLike(id: Int, enable: Boolean, codeDataListener: ResultCallback<LikeBean>) {
        if (!checkNetwork()) {
            return
        }
        ForumApi.pointComment(
            mView?.getContext0(),
            id,
            enable,
            object : ResultCallback<LikeBean> {
                override fun callBack(state: Int, likeBean: LikeBean?) {
                    handleLoginExpired(state)
                    if (isAttached) {
                        codeDataListener.callBack(state, likeBean)
                    }
                }
            }
        )
    }

    fun addComment(
        id: Int?,
        targetId: Int?,
        content: CharSequence,
        replyId: Int,
        ifReply: Boolean,
        replyType: Int,
        atUserId: Int,
        atIds: ArrayList<Int>,
        singleListener: ResultCallback<PostAddComment>
    ) {
        // The guards run in order: null ids, then empty content, then the network. Each one
        // returns without calling singleListener. For example, content "" returns before the
        // network is checked and the caller hears nothing.
        if (id == null || targetId == null) {
            return
        }
        if (TextUtils.isEmpty(content)) {
            return
        }
        if (!checkNetwork()) {
            return
        }

        // The reply and mention arguments pass through unchanged. The nullable PostAddComment from
        // the callback is handed to a listener typed for PostAddComment.
        ForumApi.addPostComment(
            mView?.getContext0(),
            id, targetId, content, replyId, ifReply, replyType, atUserId, atIds,
            object : ResultCallback<PostAddComment?> {
                override fun callBack(state: Int, comment: PostAddComment?) {
                    handleLoginExpired(state)
                    if (isAttached) {
                        singleListener.callBack(state, comment)
                    }
                }
            })
    }

    /**
     * Calls ForumApi.hidePost using the presenter's getContext() rather than the view's context.
     * Because listener is nullable, the result can be dropped entirely.
     */
    fun publishPost(id: Int, listener: ResultCallback<PubPostBean>?) {
        if (!checkNetwork()) {
            return
        }
        ForumApi.hidePost(
            getContext(), id,
            object : ResultCallback<PubPostBean?> {
                override fun callBack(state: Int, obj: PubPostBean?) {
                    handleLoginExpired(state)
                    if (isAttached) {
                        listener?.callBack(state, obj)
                    }
                }
            }
        )
    }

    /**
     * 查询@用户
     */
    fun queryUsers(names: ArrayList<String>, codeDataListener: ResultCallback<List<UserInfo>>) {
        if (!checkNetwork()) {
            return
        }
        // Only state 1 is forwarded, so on failure codeDataListener is never called. This differs
        // from the action methods above, which pass along every state.
        ForumApi.getUsersByNames(getContext(), names, object : ResultCallback<List<UserInfo>> {
            override fun callBack(state: Int, obj: List<UserInfo>?) {
                handleLoginExpired(state)
                if (state == 1) {
                    if (isAttached) {
                        codeDataListener.callBack(state, obj)
                    }
                }
            }
        })
    }


    fun updateUserInfo(id: Int?, singleListener: KeyWordListener<Int>) {
        if (!checkNetwork()) {
            return
        }
        // A null id or 0 does nothing at all: no request is made and no callback follows.
        if (id != null && id != 0) {
            ForumApi.fetchTargetInfo(
                getContext(),
                id,
                object : ResultCallback<String?> {
                    override fun callBack(state: Int, obj: String?) {
                        handleLoginExpired(state)
                        // On success with a view attached, the listener receives 1. Then an
                        // EventRefresh tagged "refreshUserInfo" is posted on the default EventBus
                        // for other subscribers, and the event is skipped when no view is
                        // attached.
                        if (state == 1) {
                            if (isAttached) {
                                singleListener.accept(state)
                                val eventRefresh = EventRefresh()
                                eventRefresh.refresh = "refreshUserInfo"
                                org.greenrobot.eventbus.EventBus.getDefault().post(eventRefresh)
                            }
                        }
                    }
                })
        }
    }

    /**
     * 查询#话题标签
     */
    fun queryTags(names: ArrayList<String>, codeDataListener: ResultCallback<List<Tags>>) {
        if (!checkNetwork()) {
            return
        }
        // Mirrors queryUsers for tags: results are forwarded only on state 1 while attached, and
        // failures reach the caller as silence.
        ForumApi.getTagsByNames(getContext(), names, object : ResultCallback<List<Tags>> {
            override fun callBack(state: Int, obj: List<Tags>?) {
                handleLoginExpired(state)
                if (state == 1) {
                    if (isAttached) {
                        codeDataListener.callBack(state, obj)
                    }
                }
            }
        })
    }

}
