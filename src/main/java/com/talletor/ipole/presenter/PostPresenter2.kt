/*
 * A presenter behind the post detail screen that loads a post page, deletes comments, toggles
 * favorites and likes, posts comments and replies, looks up users and tags by name, runs a short
 * countdown and formats a duration. Most network work goes through ForumApi with a ResultCallback,
 * and the rest goes through RxRequest and ApiObserver. Each network callback first passes its
 * status code to handleLoginExpired and then forwards to the caller only while the view is
 * attached; some methods also drop codes other than 1. Rx work is registered with addDisposable.
 */
package com.talletor.ipole.presenter

import android.text.TextUtils
import com.talletor.ipole.R
import com.talletor.ipole.api.ForumApi
import com.talletor.ipole.base.BasePresenter
import com.talletor.ipole.bean.BaseData
import com.talletor.ipole.bean.DataBody
import com.talletor.ipole.bean.LikeBean
import com.talletor.ipole.bean.PostAddComment
import com.talletor.ipole.bean.PostDetailNewBean
import com.talletor.ipole.bean.PubPostBean
import com.talletor.ipole.bean.Tags
import com.talletor.ipole.bean.UserInfo
import com.talletor.ipole.http.ApiManager
import com.talletor.ipole.http.ApiObserver
import com.talletor.ipole.http.RxRequest
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.listener.ResultCallback
import com.talletor.ipole.ui.post.view.PostDetailNewView
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * 发帖详情第二版，presenter
 */
class PostPresenter2 : BasePresenter<PostDetailNewView>() {

    /**
     * 获取帖子详情
     */
    fun loadPostDetail(managerPage:Int, pid:Int, tid: Int, needLoading: Boolean) {
            if (!checkNetwork())
                return;

            // The request asks for 10 items per page; managerPage, pid and tid go to the API
            // unchanged.
            RxRequest<BaseData<PostDetailNewBean>>().execute(ApiManager.instance.api.getPostAtDetail(managerPage, pid, tid, 10),
                    object : ApiObserver<BaseData<PostDetailNewBean>>(getContext(), needLoading, mView) {
                        override fun onNext(result: BaseData<PostDetailNewBean>) {
                            handleLoginExpired(result.status)
                            // Status 1 delivers the post data to an attached view; any other
                            // status shows the server message instead.
                            if (result.status == 1) {
                                if (isAttached)
                                    mView?.post(result.data)
                            } else
                                showToast(result.msg ?: "")
                        }
                    })
    }

    /**
     * 删除评论,成功后callback info = true
     */
    fun deleteComment(commentId:Int, keyWordListener: KeyWordListener<Boolean>?) {
            if (!checkNetwork())
                return;
            // A zero id returns silently, before any request, with no callback.
            if (commentId == 0)
                return
            val body = DataBody().add("id", commentId)
            // The body carries only the id. This observer gets true as its second argument and no
            // view, unlike loadPostDetail.
            RxRequest<BaseData<Any>>().execute(ApiManager.instance.api.deletePostReply(body), object : ApiObserver<BaseData<Any>>(getContext(), true) {
                override fun onNext(result: BaseData<Any>) {
                    handleLoginExpired(result.status)
                    if (result.status == 1) {
                        if (isAttached) {
                            // Failure never reaches the listener, so it only ever receives true.
                            keyWordListener?.accept(true)
                        }
                    } else
                        showToast(result.msg ?: "")
                }
            })
    }

    /**
     * 收藏/取消收藏
     */
    fun toggleFavorite(id:Int, isAdd: Boolean, codeDataListener: ResultCallback<Any>) {
            if (!checkNetwork())
                return;
            // The context comes from the view through getContext0, so it is null whenever mView is
            // null.
            ForumApi.favoritePost(mView?.getContext0(), id, isAdd, object : ResultCallback<Any> {
                override fun callBack(actionCode: Int, result: Any?) {
                    // Login expiry is checked before isAttached, so it runs even after the view
                    // has gone; the code and result are then forwarded whatever their value.
                    handleLoginExpired(actionCode)
                    if (isAttached)
                        codeDataListener.callBack(actionCode, result)
                }
            })
    }

    /**
     * 点赞/取消点赞
     */
    fun toggleLikePost(id:Int, isAdd: Boolean, codeDataListener: ResultCallback<LikeBean>) {
            if (!checkNetwork())
                return;
            ForumApi.likeComment(mView?.getContext0(), id, isAdd, object : ResultCallback<LikeBean> {
                override fun callBack(actionCode: Int, result: LikeBean?) {
                    handleLoginExpired(actionCode)
                    if (isAttached)
                        codeDataListener.callBack(actionCode, result)
                }
            })
    }

    /**
     * 点赞或者取消点赞；
     */
    fun toggleLikeComment(id:Int, isAdd: Boolean, codeDataListener: ResultCallback<LikeBean>) {
        if (!checkNetwork())
            return;
        ForumApi.pointComment(mView?.getContext0(), id, isAdd, object : ResultCallback<LikeBean> {
            override fun callBack(actionCode: Int, result: LikeBean?) {
                handleLoginExpired(actionCode)
                if (isAttached) {
                    codeDataListener.callBack(actionCode, result)
                }
            }
        })
    }

    /**
     * 点赞/取消点赞
     */
    fun toggleLikeReply(id: Int?, needLoading: Boolean, codeDataListener: ResultCallback<LikeBean>) {
            // A null id returns before the network check, and the listener is not called.
            id ?: return
            if (!checkNetwork())
                return
            ForumApi.likeTopic(mView?.getContext0(), id, needLoading, object : ResultCallback<LikeBean> {
                override fun callBack(actionCode: Int, result: LikeBean?) {
                    handleLoginExpired(actionCode)
                    if (isAttached)
                        codeDataListener.callBack(actionCode, result)
                }
            })
    }

    /**
     * 点赞/取消点赞,只在成功时回调
     */
    fun toggleLikeSingle(facadeId: Int?, needLoading: Boolean, singleListener: ResultCallback<LikeBean>) {
            facadeId?: return
            if (!checkNetwork())
                return;
            ForumApi.pointTopic(mView?.getContext0(), facadeId, needLoading, object : ResultCallback<LikeBean> {
                override fun callBack(actionCode: Int, result: LikeBean?) {
                    handleLoginExpired(actionCode)
                    if (isAttached) {
                        // Any code other than 1 is dropped here, so the listener only ever sees
                        // successes.
                        if (actionCode != 1)
                            return
                        singleListener.callBack(actionCode, result)
                    }
                }
            })
    }

    /**
     * 倒计时；
     */
    fun startCountdown2(keyWordListener: KeyWordListener<Boolean>?){
        // This emits 0, 1, 2 and 3 one second apart, with the first emission immediately.
        addDisposable(Flowable.intervalRange(0, 4, 0, 1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { c ->
                    val count = 3 - c.toInt()
                    if (isAttached) {
                        // count runs 3, 2, 1, 0. Only the last tick, three seconds in, sends true,
                        // and only the first tick, at once, sends false; ticks 1 and 2 send
                        // nothing.
                        if (count < 1)
                            keyWordListener?.accept(true)
                        if (count > 2)
                            keyWordListener?.accept(false)
                    }
                })
    }

    /**
     * 显示时间；
     */
    fun showDuration(created: Long?, end: Long?) {
        // A null start time ends the call with nothing sent to the view.
        created ?: return;
        // The text is formatted on a new thread and handed to formatDuring on the main thread; end
        // may be null and is passed to the formatter as is.
        addDisposable(Flowable.just(created)
                .map(DurationFormatter(created, end))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {op ->
                    if (isAttached) {
                        mView?.formatDuring(op)
                    }
                })
    }

    /**
     * 添加评论/回复
     */
    fun addComment(topicId: Int?, commentId: Int?, content: CharSequence, replyToComment:Int, isReplyPost:Boolean,
                   hasAudio:Int, audioDuring:Int,
                   atIds: ArrayList<Int>, singleListener: ResultCallback<PostAddComment>) {
        // Missing ids or empty content end the call before the network check, and the listener is
        // not called.
        if (topicId == null || commentId == null)
            return;
        if (TextUtils.isEmpty(content))
            return;
        if (!checkNetwork())
            return;
        ForumApi.addPostComment(mView?.getContext0(), topicId, commentId, content, replyToComment, isReplyPost, hasAudio, audioDuring,
                atIds, object : ResultCallback<PostAddComment> {
            override fun callBack(actionCode: Int, result: PostAddComment?) {
                handleLoginExpired(actionCode)
                if (isAttached)
                    singleListener.callBack(actionCode, result)
            }
        });

    }

    /**
     * 搜索用户列表
     */
    fun searchUsers(names: ArrayList<String>, codeDataListener: ResultCallback<List<UserInfo>>) {
        if (!checkNetwork())
            return;
        ForumApi.getUsersByNames(getContext(), names, object :ResultCallback<List<UserInfo>>{
            override fun callBack(actionCode: Int, result: List<UserInfo>?) {
                handleLoginExpired(actionCode)
                // Only code 1 is forwarded; failures still reach handleLoginExpired but not the
                // caller.
                if (actionCode == 1 && isAttached) {
                    codeDataListener.callBack(actionCode, result)
                }}
        });
    }

    /**
     * 根据tagName, 搜索tag数据
     */
    fun queryTags(names: ArrayList<String>, codeDataListener: ResultCallback<List<Tags>>) {
        // Unlike searchUsers, no network check is made before this lookup.
        ForumApi.getTagsByNames(getContext(), names, object : ResultCallback<List<Tags>> {
            override fun callBack(actionCode: Int, result: List<Tags>?) {
                handleLoginExpired(actionCode)
                if (actionCode == 1 && isAttached) {
                    codeDataListener.callBack(actionCode, result)
                }
            }
        });
    }

    /**
     * 发布帖子
     */
    fun publishPost(milliSecond: Int, codeDataListener: ResultCallback<PubPostBean>?) {
        // milliSecond is passed to ForumApi.hidePost unchanged, and no network check comes first.
        ForumApi.hidePost(getContext(), milliSecond, object : ResultCallback<PubPostBean> {
            override fun callBack(actionCode: Int, result: PubPostBean?) {
                handleLoginExpired(actionCode)
                if (isAttached) {
                    // The listener is optional; with null, the result is still checked for login
                    // expiry and then dropped.
                    codeDataListener?.callBack(actionCode, result);
                }
            }

        });
    }
}
