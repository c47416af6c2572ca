/*
 * Presenter for a post detail screen backed by a PostCommentsView: it loads the reply list in
 * pages of 10, deletes replies, and forwards like, dislike, new-comment and name-lookup requests
 * to ForumApi. Each request first checks the network and returns silently without it, and every
 * response goes through handleLoginExpired before anything else. Results reach the caller only
 * while isAttached is true, and the two lookup methods also require a result code of 1. Failed
 * list and delete responses show the server message as a toast.
 */
package com.talletor.ipole.presenter

import android.text.TextUtils
import com.talletor.ipole.api.ForumApi
import com.talletor.ipole.base.BasePresenter
import com.talletor.ipole.bean.BaseData
import com.talletor.ipole.bean.BaseListData
import com.talletor.ipole.bean.CommentsPostBean
import com.talletor.ipole.bean.DataBody
import com.talletor.ipole.bean.LikeBean
import com.talletor.ipole.bean.PostAddComment
import com.talletor.ipole.bean.Tags
import com.talletor.ipole.bean.UserInfo
import com.talletor.ipole.http.ApiManager
import com.talletor.ipole.http.ApiObserver
import com.talletor.ipole.http.RxRequest
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.listener.ResultCallback
import com.talletor.ipole.ui.post.view.PostCommentsView

// 圈子贴子详情页相关内容
class PostPresenter : BasePresenter<PostCommentsView>() {

    //评论列表
    fun loadComments(postId: Int?, uid: Int, page: Int, isShow: Boolean) {
        // A null postId ends the call before any request, so listComments is not called.
        if (postId == null)
            return
        if (!checkNetwork())
            return
        val rxRequest = RxRequest<BaseListData<CommentsPostBean>>()
        // Page size is fixed at 10; uid is sent along with the post id.
        rxRequest.execute(ApiManager.instance.api.getPostReplies(postId, uid, page, 10),
                object : ApiObserver<BaseListData<CommentsPostBean>>(getContext(), isShow, mView) {
                    override fun onNext(result: BaseListData<CommentsPostBean>) {
                        super.onNext(result)
                        handleLoginExpired(result.status)
                        if (result.status == 1) {
                            // A successful response with null data is passed on as an empty list,
                            // so listComments always gets a non-null list on success.
                            if (result.data == null) {
                                mView?.listComments(result.status, arrayListOf())
                            } else {
                                // The !! is covered by the null test just above.
                                mView?.listComments(result.status, result.data!!)
                            }
                        } else {
                            showToast(result.msg ?: "")
                        }
                    }
                })

    }

    //删除评论
    fun deleteComment(id: Int, callback: KeyWordListener<Boolean>?) {
        if (!checkNetwork())
            return
        // An id of 0 is never sent, and, as with no network, callback is not called.
        if (id == 0)
            return
        val body = DataBody().add("id", id)
        val rxRequest = RxRequest<BaseData<Any>>()
        rxRequest.execute(ApiManager.instance.api.deletePostReply(body),
                object : ApiObserver<BaseData<Any>>(getContext(), true) {
                    override fun onNext(result: BaseData<Any>) {
                        handleLoginExpired(result.status)
                        if (result.status == 1) {
                            if (isAttached) {
                                // Reached only when status is 1, so the callback always receives
                                // true; a failure gives a toast and no callback.
                                callback?.accept(result.status == 1)
                            }
                        } else {
                            showToast(result.msg ?: "")
                        }
                    }
                })
    }

    //点赞贴子
    fun likeComment(postId: Int?, type: Boolean, codeDataListener: ResultCallback<LikeBean?>) {
        if (postId == null)
            return
        if (!checkNetwork())
            return
        // Forwards postId and type to ForumApi.likeTopic with the view's context, or null when no
        // view is attached.
        ForumApi.likeTopic(mView?.getContext0(), postId, type,
                object : ResultCallback<LikeBean?> {
                    override fun callBack(result: Int, data: LikeBean?) {
                        handleLoginExpired(result)
                        if (isAttached) {
                            codeDataListener.callBack(result, data)
                        }
                    }
                })
    }

    //踩贴子
    fun dislikeComment(postId: Int?, type: Boolean, singleListener: ResultCallback<LikeBean?>) {
        if (postId == null)
            return
        if (!checkNetwork())
            return
        // Same flow as likeComment, but through ForumApi.pointTopic.
        ForumApi.pointTopic(mView?.getContext0(), postId, type,
                object : ResultCallback<LikeBean?> {
                    override fun callBack(result: Int, data: LikeBean?) {
                        handleLoginExpired(result)
                        if (isAttached) {
                            singleListener.callBack(result, data)
                        }
                    }
                })
    }

    //添加评论
    fun addComment(
            uid: Int?,
            id: Int?,
            content: CharSequence,
            type: Int,
            isLz: Boolean,
            sid: Int,
            businessType: Int,
            atIds: ArrayList<Int>,
            singleListener: ResultCallback<PostAddComment>
    ) {
        // Null ids or empty content end the call with no callback to singleListener.
        if (uid == null || id == null)
            return
        if (TextUtils.isEmpty(content))
            return
        if (!checkNetwork())
            return
        // Arguments reach ForumApi.addPostComment in the order received; isLz and sid fill the
        // slots where MessagePresenter passes appKey and appVersion.
        ForumApi.addPostComment(mView?.getContext0(), uid, id, content, type, isLz, sid,
                businessType, atIds, object : ResultCallback<PostAddComment> {
            override fun callBack(result: Int, data: PostAddComment?) {
                handleLoginExpired(result)
                if (isAttached) {
                    singleListener.callBack(result, data)
                }
            }
        })


    }

    /**
     * Looks up UserInfo for the given names. The listener sees only results with code 1, so a
     * failed lookup is silent apart from the login-expiry check.
     */
    fun fetchUserInfos(names: ArrayList<String>, codeDataListener: ResultCallback<List<UserInfo>>) {
        if (!checkNetwork())
            return
        ForumApi.getUsersByNames(getContext(), names, object : ResultCallback<List<UserInfo>> {
            override fun callBack(result: Int, data: List<UserInfo>?) {
                handleLoginExpired(result)
                if (result == 1 && isAttached) {
                    codeDataListener.callBack(result, data)
                }
            }
        })
    }

    /**
     * Same flow as fetchUserInfos, for Tags through ForumApi.getTagsByNames.
     */
    fun fetchTags(names: ArrayList<String>, codeDataListener: ResultCallback<List<Tags>>) {
        if (!checkNetwork())
            return
        ForumApi.getTagsByNames(getContext(), names, object : ResultCallback<List<Tags>> {
            override fun callBack(result: Int, data: List<Tags>?) {
                handleLoginExpired(result)
                if (result == 1 && isAttached) {
                    codeDataListener.callBack(result, data)
                }
            }
        })
    }

}
