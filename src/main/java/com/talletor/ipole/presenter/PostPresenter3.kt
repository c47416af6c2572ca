/*
 * Drives the post detail screen by calling the forum API and routing each outcome to the attached
 * view or to a callback the caller supplies. Every API result first passes its status or code to
 * handleLoginExpired. View updates and callbacks happen only while isAttached holds, so responses
 * that arrive after detach are dropped. The list and detail loads go through RxRequest with an
 * ApiObserver. The toggle, comment and lookup actions use ForumApi callbacks whose untyped results
 * are cast to the expected bean.
 */
package com.talletor.ipole.presenter

import android.text.TextUtils
import com.talletor.ipole.api.ForumApi
import com.talletor.ipole.base.BasePresenter
import com.talletor.ipole.bean.BaseData
import com.talletor.ipole.bean.BaseListData
import com.talletor.ipole.bean.LikeBean
import com.talletor.ipole.bean.PostAddComment
import com.talletor.ipole.bean.PostDetailBean
import com.talletor.ipole.bean.PubPostBean
import com.talletor.ipole.bean.RecommendPostBean
import com.talletor.ipole.bean.SimilarPostBean
import com.talletor.ipole.bean.Tags
import com.talletor.ipole.bean.UserInfo
import com.talletor.ipole.http.ApiManager
import com.talletor.ipole.http.ApiObserver
import com.talletor.ipole.http.RxRequest
import com.talletor.ipole.listener.ResultCallback
import com.talletor.ipole.ui.post.view.PostDetailView
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class PostPresenter3 : BasePresenter<PostDetailView>() {

    /**
     * 帖子详情
     */
    fun loadPostDetail(postId: Int, isShowBar: Boolean) {
        // Returns without a request or a callback when checkNetwork reports no connection; most of
        // the other request methods start with the same guard.
        if (!checkNetwork()) return
        RxRequest<BaseData<PostDetailBean>>().execute(
                ApiManager.instance.api.getPostDetail(postId),
                object : ApiObserver<BaseData<PostDetailBean>>(getContext(), isShowBar, mView) {
                    override fun onNext(result: BaseData<PostDetailBean>) {
                        // This runs before the status check, so a login-expired status is handled
                        // even when the body is then discarded.
                        handleLoginExpired(result.status)
                        if (result.status == 1) {
                            // Status 1 means success; any other status shows the server message as
                            // a toast, or an empty string when msg is null, and this happens
                            // whether or not the view is attached.
                            if (isAttached) mView?.post(result.data)
                        } else
                            showToast(result.msg ?: "")
                    }
                })
    }

    /**
     * 相关帖子
     */
    fun loadSimilar(postId: Int) {
        if (!checkNetwork()) return
        RxRequest<BaseListData<SimilarPostBean>>().execute(
                ApiManager.instance.api.getSimilarPosts(postId),
                object : ApiObserver<BaseListData<SimilarPostBean>>() {
                    override fun onNext(result: BaseListData<SimilarPostBean>) {
                        handleLoginExpired(result.status)
                        if (result.status == 1 && isAttached)
                            // The cast needs data to be an ArrayList or null; any other List type
                            // would throw ClassCastException here.
                            mView?.similar(result.data as ArrayList<SimilarPostBean>?)
                    }

                    // This empty override replaces ApiObserver's onError, so a failed
                    // similar-posts load leaves the view untouched.
                    override fun onError(e: Throwable) {
                    }
                })
    }

    /**
     * 相关推荐
     */
    fun loadRecommend(page: Int, pageSize: Int) {
        if (!checkNetwork()) return
        RxRequest<BaseListData<RecommendPostBean>>().execute(
                ApiManager.instance.api.getRecommendPostsForUser(page, pageSize),
                object : ApiObserver<BaseListData<RecommendPostBean>>() {
                    override fun onNext(result: BaseListData<RecommendPostBean>) {
                        handleLoginExpired(result.status)
                        if (result.status == 1 && isAttached)
                            mView?.recommend(result.data as ArrayList<RecommendPostBean>?)
                    }

                    // A failure is handled as silently as in loadSimilar.
                    override fun onError(e: Throwable) {
                    }
                })
    }

    fun toggleLike(id: Int, isLike: Boolean, codeDataListener: ResultCallback<Any>) {
        if (!checkNetwork()) return
        // Every result code is forwarded to codeDataListener, not only success, so the caller must
        // check the code itself.
        ForumApi.favoritePost(mView?.getContext0(), id, isLike, object : ResultCallback<Any> {
            override fun callBack(code: Int, result: Any?) {
                handleLoginExpired(code)
                if (isAttached)
                    codeDataListener.callBack(code, result)
            }
        })
    }

    fun toggleCollect(id: Int, isCollect: Boolean, codeDataListener: ResultCallback<LikeBean>) {
        if (!checkNetwork()) return
        // Delegates to ForumApi.likeComment and casts the untyped result to LikeBean, which throws
        // if the API delivers a different non-null type.
        ForumApi.likeComment(mView?.getContext0(), id, isCollect, object : ResultCallback<Any> {
            override fun callBack(code: Int, result: Any?) {
                handleLoginExpired(code)
                if (isAttached)
                    codeDataListener.callBack(code, result as LikeBean?)
            }
        })
    }

    fun toggleFollow(id: Int, isFollow: Boolean, codeDataListener: ResultCallback<LikeBean>) {
        if (!checkNetwork()) return
        // Follows the same pattern through ForumApi.pointComment: every code is forwarded and the
        // result is cast to LikeBean.
        ForumApi.pointComment(mView?.getContext0(), id, isFollow, object : ResultCallback<Any> {
            override fun callBack(code: Int, result: Any?) {
                handleLoginExpired(code)
                if (isAttached)
                    codeDataListener.callBack(code, result as LikeBean?)
            }
        })
    }

    /**
     * 显示时间间隔
     */
    fun showDuration(created: Long?, end: Long?) {
        // A null creation time skips the work entirely, while a null end is passed through to the
        // formatter.
        created ?: return
        // The emitted value only triggers the chain; DuringMapper formats from its own created and
        // end on a new thread, and the string is delivered on the main thread.
        val disposable = Flowable.just(created)
                .map(DuringMapper(created, end))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    if (isAttached)
                        mView?.formatDuring(it)
                }
        addDisposable(disposable)
    }

    /**
     * 评论帖子
     */
    fun addComment(postId: Int?, toUserId: Int?, content: CharSequence, type: Int, isAnonymous: Boolean, replyId: Int, replyType: Int, atIds: ArrayList<Int>, singleListener: ResultCallback<PostAddComment>) {
        // Null ids or empty content return without calling singleListener, so the caller gets no
        // code at all in these cases.
        if (postId == null || toUserId == null || TextUtils.isEmpty(content)) return
        if (!checkNetwork()) return
        ForumApi.addPostComment(mView?.getContext0(), postId, toUserId, content, type, isAnonymous, replyId, replyType, atIds, object : ResultCallback<Any> {
            override fun callBack(code: Int, result: Any?) {
                handleLoginExpired(code)
                if (isAttached)
                    singleListener.callBack(code, result as PostAddComment?)
            }
        })
    }

    /**
     * 根据用户名数组获取用户信息
     */
    fun fetchUserInfo(names: ArrayList<String>, codeDataListener: ResultCallback<List<UserInfo>>) {
        if (!checkNetwork()) return
        ForumApi.getUsersByNames(getContext(), names, object : ResultCallback<Any> {
            override fun callBack(code: Int, result: Any?) {
                handleLoginExpired(code)
                // Unlike the toggle methods, the listener fires only for code 1; any other code
                // reaches only handleLoginExpired.
                if (code == 1 && isAttached)
                    codeDataListener.callBack(code, result as List<UserInfo>?)
            }
        })
    }

    /**
     * 根据话题名数组获取话题信息
     */
    fun fetchTags(names: ArrayList<String>, codeDataListener: ResultCallback<List<Tags>>) {
        // As in fetchUserInfo, only code 1 reaches the listener.
        ForumApi.getTagsByNames(getContext(), names, object : ResultCallback<Any> {
            override fun callBack(code: Int, result: Any?) {
                handleLoginExpired(code)
                if (code == 1 && isAttached)
                    codeDataListener.callBack(code, result as List<Tags>?)
            }
        })
    }

    fun publishPost(id: Int, callback: ResultCallback<PubPostBean>?) {
        // Calls ForumApi.hidePost with the post id, forwards every code, and casts the result to
        // PubPostBean; when callback is null the result is discarded.
        ForumApi.hidePost(getContext(), id, object : ResultCallback<Any> {
            override fun callBack(code: Int, result: Any?) {
                handleLoginExpired(code)
                if (isAttached)
                    callback?.callBack(code, result as PubPostBean?)
            }
        })
    }

}
