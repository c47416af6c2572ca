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

class PostPresenter3 : BasePresenter<PostDetailView>() {

    /**
     * 帖子详情
     */
    fun loadPostDetail(postId: Int, isShowBar: Boolean) {
        // Returns with no callback when offline, so the view gets no result for this request.
        if (!checkNetwork()) return
        RxRequest<BaseData<PostDetailBean>>().execute(
                ApiManager.instanceLazy.api.postDetail(postId),
                object : ApiObserver<BaseData<PostDetailBean>>(context, isShowBar, view) {
                    override fun onNext(result: BaseData<PostDetailBean>) {
                        // Runs before the status check, so an expired login is handled even when
                        // the request failed.
                        handleLoginExpired(result.status)
                        if (result.status == 1) {
                            // The response can arrive after the view has gone, so it is only
                            // delivered while a view is attached.
                            if (hasView()) view?.post(result.data)
                        } else
                            showToast(result.msg ?: "")
                    }

                    override fun onError(e: Throwable) {
                    }
                })
    }

    /**
     * 相关帖子
     */
    fun loadSimilar(postId: Int) {
        if (!checkNetwork()) return
        RxRequest<BaseListData<SimilarPostBean>>().execute(
                ApiManager.instanceLazy.api.similarPosts(postId),
                object : ApiObserver<BaseListData<SimilarPostBean>>() {
                    override fun onNext(result: BaseListData<SimilarPostBean>) {
                        handleLoginExpired(result.status)
                        if (result.status == 1 && hasView())
                            // An unchecked cast: the list must be an ArrayList or null, or a
                            // ClassCastException is thrown here.
                            view?.similar(result.data as ArrayList<SimilarPostBean>?)
                    }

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
                ApiManager.instanceLazy.api.recommendPosts(page, pageSize),
                object : ApiObserver<BaseListData<RecommendPostBean>>() {
                    override fun onNext(result: BaseListData<RecommendPostBean>) {
                        handleLoginExpired(result.status)
                        if (result.status == 1 && hasView())
                            view?.recommend(result.data as ArrayList<RecommendPostBean>?)
                    }

                    override fun onError(e: Throwable) {
                    }
                })
    }

    fun toggleLike(id: Int, isLike: Boolean, codeDataListener: ResultCallback<Any>) {
        if (!checkNetwork()) return
        ForumApi.favoritePost(view?.context0, id, isLike, object : ResultCallback<Any> {
            override fun callBack(code: Int, result: Any?) {
                handleLoginExpired(code)
                if (hasView())
                    // Every code is passed through, not only success, so the caller must check the
                    // code itself.
                    codeDataListener.callBack(code, result)
            }
        })
    }

    fun toggleCollect(id: Int, isCollect: Boolean, codeDataListener: ResultCallback<LikeBean>) {
        if (!checkNetwork()) return
        ForumApi.likeComment(view?.context0, id, isCollect, object : ResultCallback<Any> {
            override fun callBack(code: Int, result: Any?) {
                handleLoginExpired(code)
                if (hasView())
                    // A result that is not LikeBean or null throws ClassCastException before the
                    // listener is called.
                    codeDataListener.callBack(code, result as LikeBean?)
            }
        })
    }

    fun toggleFollow(id: Int, isFollow: Boolean, codeDataListener: ResultCallback<LikeBean>) {
        if (!checkNetwork()) return
        ForumApi.pointComment(view?.context0, id, isFollow, object : ResultCallback<Any> {
            override fun callBack(code: Int, result: Any?) {
                handleLoginExpired(code)
                if (hasView())
                    codeDataListener.callBack(code, result as LikeBean?)
            }
        })
    }

    /**
     * 显示时间间隔
     */
    fun showDuration(created: Long?, end: Long?) {
        // Without a start time nothing is shown; a null end is passed on to the mapper.
        created ?: return
        // The emitted value is not used by the mapper; the text comes only from the created and
        // end values passed to its constructor.
        val disposable = Flowable.just(created)
                .map(DuringMapper(created, end))
                .subscribeOn(io.reactivex.d.a.d())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    if (hasView())
                        view?.formatDuring(it)
                }
        // Registered with the presenter so the subscription can be disposed along with its other
        // requests.
        addDisposable(disposable)
    }

    /**
     * 评论帖子
     */
    fun addComment(postId: Int?, toUserId: Int?, content: CharSequence, type: Int, isAnonymous: Boolean, replyId: Int, replyType: Int, atIds: ArrayList<Int>, singleListener: ResultCallback<PostAddComment>) {
        // Missing ids or empty content return at once, before the network check, and the listener
        // is never called.
        if (postId == null || toUserId == null || TextUtils.isEmpty(content)) return
        if (!checkNetwork()) return
        ForumApi.addPostComment(view?.context0, postId, toUserId, content, type, isAnonymous, replyId, replyType, atIds, object : ResultCallback<Any> {
            override fun callBack(code: Int, result: Any?) {
                handleLoginExpired(code)
                if (hasView())
                    singleListener.callBack(code, result as PostAddComment?)
            }
        })
    }

    /**
     * 根据用户名数组获取用户信息
     */
    fun fetchUserInfo(names: ArrayList<String>, codeDataListener: ResultCallback<List<UserInfo>>) {
        if (!checkNetwork()) return
        ForumApi.getUsersByNames(context, names, object : ResultCallback<Any> {
            override fun callBack(code: Int, result: Any?) {
                handleLoginExpired(code)
                // Only code 1 is forwarded, so the listener never hears of a failure and must not
                // wait for one.
                if (code == 1 && hasView())
                    codeDataListener.callBack(code, result as List<UserInfo>?)
            }
        })
    }

    /**
     * 根据话题名数组获取话题信息
     */
    fun fetchTags(names: ArrayList<String>, codeDataListener: ResultCallback<List<Tags>>) {
        ForumApi.getTagsByNames(context, names, object : ResultCallback<Any> {
            override fun callBack(code: Int, result: Any?) {
                handleLoginExpired(code)
                if (code == 1 && hasView())
                    codeDataListener.callBack(code, result as List<Tags>?)
            }
        })
    }

    fun publishPost(id: Int, callback: ResultCallback<PubPostBean>?) {
        ForumApi.hidePost(context, id, object : ResultCallback<Any> {
            override fun callBack(code: Int, result: Any?) {
                handleLoginExpired(code)
                if (hasView())
                    // The callback may be null; a result that is not PubPostBean or null throws
                    // ClassCastException.
                    callback?.callBack(code, result as PubPostBean?)
            }
        })
    }

}
