/*
 * Fetches a tag's info and its paged posts through ApiManager and RxRequest, and forwards
 * report-or-like and comment requests to ForumApi. Each method first runs checkNetwork and returns
 * silently when it fails, so no view method or callback is reached. Every response passes its
 * status to handleLoginExpired before anything else happens. Fetched data reaches mView only for
 * status 1. Results of ForumApi calls go to the caller's ResultCallback with any status, but only
 * while the presenter is attached.
 */
package com.talletor.ipole.presenter

import android.text.TextUtils
import com.talletor.ipole.api.ForumApi
import com.talletor.ipole.base.BasePresenter
import com.talletor.ipole.bean.BaseData
import com.talletor.ipole.bean.BaseListData
import com.talletor.ipole.bean.PostAddComment
import com.talletor.ipole.bean.TagInfoBean
import com.talletor.ipole.bean.TagPostBean
import com.talletor.ipole.http.ApiManager
import com.talletor.ipole.http.ApiObserver
import com.talletor.ipole.http.RxRequest
import com.talletor.ipole.listener.ResultCallback
import com.talletor.ipole.ui.tags.contract.TagPostsView

class TagDetailPresenter : BasePresenter<TagPostsView>() {

    fun loadTagInfo(tagId: Int) {
        if (!checkNetwork()) return

        val request = ApiManager.instance.api.getTagInfo(tagId)
        // Uses ApiObserver's no-argument constructor, while loadTagPosts passes the context,
        // showLoading and the view.
        RxRequest<Any>().execute(request, object : ApiObserver<Any>() {
            override fun onNext(data: Any) {
                val bean = data as BaseData<TagInfoBean>
                // handleLoginExpired receives every status, including failures. The view is updated
                // only for status 1.
                handleLoginExpired(bean.status)
                if (bean.status == 1) {
                    mView?.tagInfo(bean.data)
                }
            }

            // Failures are ignored here, so the view receives no tag info and no error callback.
            override fun onError(t: Throwable) {}
        })
    }

    fun loadTagPosts(tagId: Int, type: String, page: Int, size: Int, showLoading: Boolean) {
        if (!checkNetwork()) return

        val request = ApiManager.instance.api.getTagPosts(tagId, type, page, size)
        RxRequest<Any>().execute(request, object : ApiObserver<Any>(getContext(), showLoading, mView) {
            override fun onNext(data: Any) {
                val bean = data as BaseListData<TagPostBean>
                handleLoginExpired(bean.status)
                if (bean.status == 1) {
                    // page and size only shape the request; the returned list is handed over
                    // unchanged.
                    mView?.listTagPosts(bean.data)
                }
            }

            override fun onError(t: Throwable) {}
        })
    }


    fun sendTargetRequest(targetId: Int, targetType: String, reportOrLike: Boolean, singleListener: ResultCallback<String>) {
        if (!checkNetwork()) return
        // The context comes from the view, so a null view passes a null context to ForumApi.
        ForumApi.reportContent(mView?.getContext0(), targetId, targetType, reportOrLike, object : ResultCallback<String> {
            override fun callBack(code: Int, data: String?) {
                handleLoginExpired(code)
                // The result is dropped once the view is detached, but handleLoginExpired has already run.
                if (isAttached) {
                    singleListener.callBack(code, data)
                }
            }
        })
    }

    fun addComment(themeId: Int?, themeUserId: Int?, content: CharSequence, pageType: Int, pageId: Boolean, lineType: Int, replyId: Int,
                   atIds: ArrayList<Int>, singleListener: ResultCallback<PostAddComment>) {
        // A null theme id or theme user id, empty content or no network each end the call without
        // invoking singleListener, so callers get no result for these cases.
        if (themeId == null || themeUserId == null) {
            return
        }

        if (TextUtils.isEmpty(content)) {
            return
        }
        if (!checkNetwork()) return

        ForumApi.addPostComment(mView?.getContext0(), themeId, themeUserId, content, pageType, pageId, lineType, replyId, atIds, object : ResultCallback<PostAddComment> {
            override fun callBack(code: Int, data: PostAddComment?) {
                handleLoginExpired(code)
                if (isAttached) {
                    singleListener.callBack(code, data)
                }
            }
        })
    }

}
