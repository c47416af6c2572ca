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
import java.util.concurrent.TimeUnit

/**
 * 发帖详情第二版，presenter
 */
class PostPresenter2 : BasePresenter<PostDetailNewView>() {

    /**
     * 获取帖子详情
     */
    fun loadPostDetail(managerPage:Int, pid:Int, tid: Int, needLoading: Boolean) {
            // Offline, no request is made and the view is not called.
            if (!checkNetwork())
                return;

            // Comments load 10 per page.
            RxRequest<BaseData<PostDetailNewBean>>().execute(ApiManager.getInstance().getApiService().getPostDetail(managerPage, pid, tid, 10),
                    object : ApiObserver<BaseData<PostDetailNewBean>>(context, needLoading, view) {
                        override fun onNext(result: BaseData<PostDetailNewBean>) {
                            // This is checked before status, so an expired login is handled
                            // whether or not the call succeeded.
                            handleLoginExpired(result.status)
                            if (result.status == 1) {
                                if (hasView())
                                    // Only status 1 counts as success, and the view is updated
                                    // only while it is attached.
                                    view?.post(result.data)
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
            // An id of 0 is ignored, with no request and no callback.
            if (commentId == 0)
                return
            val body = DataBody().add("id", commentId)
            // A loading indicator is shown for the delete.
            RxRequest<BaseData<Any>>().execute(ApiManager.getInstance().getApiService().deleteComment(body), object : ApiObserver<BaseData<Any>>(context, true) {
                override fun onNext(result: BaseData<Any>) {
                    handleLoginExpired(result.status)
                    if (result.status == 1) {
                        if (hasView()) {
                            showToast(getString2(R.string.delete_comment_successfully))
                            // The listener only ever receives true. On failure it is not called
                            // and only a toast is shown.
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
            // The context comes from the view, so it is null once the view is detached.
            ForumApi.favoritePost(view?.getContext0(), id, isAdd, object : ResultCallback<Any> {
                override fun callBack(actionCode: Int, result: Any?) {
                    // Every result, success or failure, is passed on while the view is attached.
                    handleLoginExpired(actionCode)
                    if (hasView())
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
            ForumApi.likeComment(view?.getContext0(), id, isAdd, object : ResultCallback<LikeBean> {
                override fun callBack(actionCode: Int, result: LikeBean?) {
                    handleLoginExpired(actionCode)
                    if (hasView())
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
        ForumApi.pointComment(view?.getContext0(), id, isAdd, object : ResultCallback<LikeBean> {
            override fun callBack(actionCode: Int, result: LikeBean?) {
                handleLoginExpired(actionCode)
                if (hasView()) {
                    codeDataListener.callBack(actionCode, result)
                }
            }
        })
    }

    /**
     * 点赞/取消点赞
     */
    fun toggleLikeReply(id: Int?, needLoading: Boolean, codeDataListener: ResultCallback<LikeBean>) {
            // A null id returns before the network check, with no callback.
            id ?: return
            if (!checkNetwork())
                return
            ForumApi.likeTopic(view?.getContext0(), id, needLoading, object : ResultCallback<LikeBean> {
                override fun callBack(actionCode: Int, result: LikeBean?) {
                    handleLoginExpired(actionCode)
                    if (hasView())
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
            ForumApi.pointTopic(view?.getContext0(), facadeId, needLoading, object : ResultCallback<LikeBean> {
                override fun callBack(actionCode: Int, result: LikeBean?) {
                    handleLoginExpired(actionCode)
                    if (hasView()) {
                        // Failure codes are dropped, so the listener only ever sees 1.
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
        // This emits 0 to 3 one second apart, the first immediately, so count runs 3, 2, 1, 0.
        addDisposable(Flowable.intervalRange(0, 4, 0, 1, TimeUnit.SECONDS)
                .subscribeOn(io.reactivex.d.a.d())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { c ->
                    val count = 3 - c.toInt()
                    if (hasView()) {
                        // Count 0, three seconds in, sends true.
                        if (count < 1)
                            keyWordListener?.accept(true)
                        // Count 3, the first tick, sends false; counts 2 and 1 send nothing.
                        if (count > 2)
                            keyWordListener?.accept(false)
                    }
                })
    }

    /**
     * 显示时间；
     */
    fun showDuration(created: Long?, end: Long?) {
        // Without a start time nothing is formatted or shown.
        created ?: return;
        addDisposable(Flowable.just(created)
                .map(DurationFormatter(created, end))
                .subscribeOn(io.reactivex.d.a.d())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {op ->
                    if (hasView()) {
                        // The formatted text reaches the view on the main thread, and only if the
                        // view is attached.
                        view?.formatDuring(op)
                    }
                })
    }

    /**
     * 添加评论/回复
     */
    fun addComment(topicId: Int?, commentId: Int?, content: CharSequence, replyToComment:Int, isReplyPost:Boolean,
                   hasAudio:Int, audioDuring:Int,
                   atIds: ArrayList<Int>, singleListener: ResultCallback<PostAddComment>) {
        // Missing ids or empty content return silently, and the listener is never called.
        if (topicId == null || commentId == null)
            return;
        if (TextUtils.isEmpty(content))
            return;
        if (!checkNetwork())
            return;
        ForumApi.addPostComment(view?.getContext0(), topicId, commentId, content, replyToComment, isReplyPost, hasAudio, audioDuring,
                atIds, object : ResultCallback<PostAddComment> {
            override fun callBack(actionCode: Int, result: PostAddComment?) {
                handleLoginExpired(actionCode)
                if (hasView())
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
        ForumApi.getUsersByNames(context, names, object :ResultCallback<List<UserInfo>>{
            override fun callBack(actionCode: Int, result: List<UserInfo>?) {
                handleLoginExpired(actionCode)
                // Only success (1) reaches the listener; failures are dropped without notice.
                if (actionCode == 1 && hasView()) {
                    codeDataListener.callBack(actionCode, result)
                }}
        });
    }

    /**
     * 根据tagName, 搜索tag数据
     */
    fun queryTags(names: ArrayList<String>, codeDataListener: ResultCallback<List<Tags>>) {
        // Unlike searchUsers, this does not check the network first; only code 1 reaches the
        // listener.
        ForumApi.getTagsByNames(context, names, object : ResultCallback<List<Tags>> {
            override fun callBack(actionCode: Int, result: List<Tags>?) {
                handleLoginExpired(actionCode)
                if (actionCode == 1 && hasView()) {
                    codeDataListener.callBack(actionCode, result)
                }
            }
        });
    }

    /**
     * 发布帖子
     */
    fun publishPost(milliSecond: Int, codeDataListener: ResultCallback<PubPostBean>?) {
        // The listener is optional and receives every result while the view is attached.
        ForumApi.hidePost(context, milliSecond, object : ResultCallback<PubPostBean> {
            override fun callBack(actionCode: Int, result: PubPostBean?) {
                handleLoginExpired(actionCode)
                if (hasView()) {
                    codeDataListener?.callBack(actionCode, result);
                }
            }

        });
    }
}
