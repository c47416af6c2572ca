/*
 * Loads banner specials and friend posts into the view, and forwards favorite, report, like, point
 * and comment actions to ForumApi. Both loaders run ApiManager requests at 10 per page through
 * RxRequest with an ApiObserver and pass lists to sendToView under method_type. Each action method
 * checks the network and calls its ForumApi method with mView?.getContext0(). It then relays
 * status and data to the caller's callback only while isAttached holds.
 */
package com.talletor.ipole.presenter

import android.text.TextUtils
import com.talletor.ipole.api.ForumApi
import com.talletor.ipole.base.BasePresenter
import com.talletor.ipole.base.BaseView
import com.talletor.ipole.bean.BaseListData
import com.talletor.ipole.bean.FriendBean
import com.talletor.ipole.bean.LikeBean
import com.talletor.ipole.bean.PostAddComment
import com.talletor.ipole.bean.SpecialBean
import com.talletor.ipole.http.ApiManager
import com.talletor.ipole.http.ApiObserver
import com.talletor.ipole.http.RxRequest
import com.talletor.ipole.listener.ResultCallback
import java.util.ArrayList

/**
 * In the action methods, handleLoginExpired runs before the isAttached check. Login expiry is
 * therefore handled even after the view is gone.
 */
class SocialPresenter : BasePresenter<BaseView>() {

    fun loadSpecials(method_type: String, page: Int, showLoading: Boolean) {
        if (!checkNetwork())
            return

        val observable = ApiManager.instance.api.getBanners(page, 10)
        RxRequest<BaseListData<SpecialBean>>().execute(observable, object : ApiObserver<BaseListData<SpecialBean>>(getContext(), showLoading, mView) {
            override fun onError(e: Throwable) {
                // This override only delegates to ApiObserver, so a failed request sends nothing
                // to sendToView.
                super.onError(e)
            }

            override fun onNext(t: BaseListData<SpecialBean>) {
                super.onNext(t)
                handleLoginExpired(t.status)
                // Only status 1 reaches the view. Any other status sends nothing and shows no
                // toast, unlike loadFriends, which sends an empty list.
                if (t.status == 1) {
                    when {
                        // A null data is swapped for an empty ArrayList, so a successful load
                        // always delivers a list.
                        t.data == null -> sendToView(method_type, ArrayList<Any>())
                        else -> sendToView(method_type, t.data)
                    }
                }
            }
        })
    }


    fun loadFriends(method_type: String, page: Int, showLoading: Boolean) {
        if (!checkNetwork())
            return
        // This loader never calls handleLoginExpired, unlike loadSpecials.
        val observable = ApiManager.instance.api.getFriendPosts(page, 10)
        RxRequest<BaseListData<FriendBean>>().execute(observable, object : ApiObserver<BaseListData<FriendBean>>(getContext(), showLoading, mView) {

            override fun onError(e: Throwable) {
                super.onError(e)
            }

            override fun onNext(t: BaseListData<FriendBean>) {
                super.onNext(t)
                // Every status sends a list: t.data on status 1 with non-null data, and an empty
                // ArrayList in every other case.
                if (t.status == 1) {
                    when {
                        t.data == null -> sendToView(method_type, ArrayList<Any>())
                        else -> sendToView(method_type, t.data)
                    }
                } else {
                    sendToView(method_type, ArrayList<Any>())
                }
            }
        })
    }


    fun fetchAction(code: Int, isNot: Boolean, codeDataListener: ResultCallback<Any>) {
        if (!checkNetwork())
            return

        // mView?.getContext0() passes null when no view is attached.
        ForumApi.favoritePost(mView?.getContext0(), code, isNot, object : ResultCallback<Any> {
            override fun callBack(status: Int, data: Any?) {
                handleLoginExpired(status)
                if (isAttached)
                    codeDataListener.callBack(status, data)
            }

        })
    }


    fun fetchByTarget(code: Int, targetType: String, isNot: Boolean, singleListener: ResultCallback<String>) {
        if (!checkNetwork())
            return
        // Uses the same reportContent relay as FanPresenter and FollowPresenter.
        ForumApi.reportContent(mView?.getContext0(), code, targetType, isNot, object : ResultCallback<String> {
            override fun callBack(status: Int, data: String?) {
                handleResult(status, data)
            }

            private fun handleResult(status: Int, data: String?) {
                handleLoginExpired(status)
                if (isAttached) {
                    singleListener.callBack(status, data)
                }
            }
        })
    }

    fun likeItem(cid: Int, isFavorite: Boolean, codeDataListener: ResultCallback<LikeBean>) {
        if (!checkNetwork())
            return
        // The LikeBean data, possibly null, is passed to the caller unchanged.
        ForumApi.likeComment(mView?.getContext0(), cid, isFavorite, object : ResultCallback<LikeBean> {
            override fun callBack(status: Int, data: LikeBean?) {
                handleResult(status, data)
            }

            private fun handleResult(status: Int, data: LikeBean?) {
                handleLoginExpired(status)
                if (isAttached) {
                    codeDataListener.callBack(status, data)
                }
            }
        })
    }

    fun unlikeItem(cid: Int, isPoint: Boolean, codeDataListener: ResultCallback<LikeBean>) {
        if (!checkNetwork())
            return
        // Goes to ForumApi.pointComment and passes isPoint through; otherwise it follows the same
        // relay as likeItem.
        ForumApi.pointComment(mView?.getContext0(), cid, isPoint, object : ResultCallback<LikeBean> {
            override fun callBack(status: Int, data: LikeBean?) {
                handleResult(status, data)
            }

            private fun handleResult(status: Int, data: LikeBean?) {
                handleLoginExpired(status)
                if (isAttached) {
                    codeDataListener.callBack(status, data)
                }
            }

        })
    }


    fun addComment(articleId: Int?, mLastId: Int?, content: CharSequence, type: Int, ishide: Boolean, tag: Int, sign: Int, atIds: ArrayList<Int>, singleListener: ResultCallback<PostAddComment>) {
        // The guards run in order: null ids, then empty content, then network. Any failure returns
        // without calling singleListener. TextUtils.isEmpty rejects only zero-length text, so
        // content such as two spaces passes.
        if (articleId == null || mLastId == null)
            return
        if (TextUtils.isEmpty(content))
            return
        if (!checkNetwork())
            return
        // type, ishide, tag, sign and atIds pass to addPostComment unchanged.
        ForumApi.addPostComment(mView?.getContext0(), articleId, mLastId, content, type, ishide, tag, sign, atIds, object : ResultCallback<PostAddComment> {
            override fun callBack(status: Int, data: PostAddComment?) {
                handleResult(status, data)
            }

            private fun handleResult(status: Int, data: PostAddComment?) {
                handleLoginExpired(status)
                if (isAttached) {
                    singleListener.callBack(status, data)
                }
            }
        })
    }
}
