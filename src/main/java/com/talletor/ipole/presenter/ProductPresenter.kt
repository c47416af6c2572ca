/*
 * Presenter for a product comment screen backed by a ProductCommentsView: it loads comments in
 * pages of 10 and forwards like, dislike and new-comment requests to ForumApi. Each method returns
 * silently when its ids are null or checkNetwork fails, so the caller gets no callback in those
 * cases. Every response is first passed to handleLoginExpired, and listeners are called only while
 * isAttached is true.
 */
package com.talletor.ipole.presenter

import android.text.TextUtils
import com.talletor.ipole.api.ForumApi
import com.talletor.ipole.base.BasePresenter
import com.talletor.ipole.bean.AddCommentBean
import com.talletor.ipole.bean.BaseListData
import com.talletor.ipole.bean.CommentsBean
import com.talletor.ipole.bean.LikeBean
import com.talletor.ipole.http.ApiManager
import com.talletor.ipole.http.ApiObserver
import com.talletor.ipole.http.RxRequest
import com.talletor.ipole.listener.ResultCallback
import com.talletor.ipole.ui.product.ProductCommentsView

// 商品评论相关内容
class ProductPresenter : BasePresenter<ProductCommentsView>() {

    //评论列表
    fun loadComments(postId: Int?, uid: Int, page: Int, isShow: Boolean) {
        // A null postId means no request and no listComments call.
        if (postId == null)
            return
        if (!checkNetwork())
            return
        val rxRequest = RxRequest<BaseListData<CommentsBean>>()
        rxRequest.execute(
            ApiManager.instance.api.getGoodsComments(postId, uid, page, 10),
            object : ApiObserver<BaseListData<CommentsBean>>(getContext(), isShow) {
                override fun onNext(result: BaseListData<CommentsBean>) {
                    super.onNext(result)
                    handleLoginExpired(result.status)
                    if (result.status == 1) {
                        // On status 1 the data is cast to ArrayList and handed to listComments
                        // along with the status.
                        mView?.listComments(result.status, result.data as ArrayList<CommentsBean>)
                    } else {
                        showToast(result.msg ?: "")
                    }
                }
            })

    }


    //点赞
    fun likeProduct(
        uid: Int?,
        cmid: Int?,
        useType: Boolean,
        singleListener: ResultCallback<LikeBean?>
    ) {
        if (uid == null || cmid == null)
            return
        if (!checkNetwork())
            return
        // Sends uid, cmid and useType to ForumApi.likeReply; with no view attached, the context
        // argument is null.
        ForumApi.likeReply(mView?.getContext0(), uid, cmid, useType,
            object : ResultCallback<LikeBean?> {
                override fun callBack(result: Int, data: LikeBean?) {
                    handleLoginExpired(result)
                    if (isAttached) {
                        singleListener.callBack(result, data)
                    }
                }
            })
    }

    //点踩
    fun unlikeProduct(
        uid: Int?,
        cmid: Int?,
        useType: Boolean,
        singleListener: ResultCallback<LikeBean?>
    ) {
        if (uid == null || cmid == null)
            return
        if (!checkNetwork())
            return
        // Same flow as likeProduct, but through ForumApi.pointReply.
        ForumApi.pointReply(mView?.getContext0(), uid, cmid, useType,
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
        type: Int?,
        uid: Int?,
        content: CharSequence,
        tag: Int,
        flag: Boolean,
        sid: Int,
        businessType: Int,
        singleListener: ResultCallback<AddCommentBean>
    ) {
        // A null type or uid, empty content or no network ends the call with no callback to
        // singleListener.
        if (type == null || uid == null)
            return
        if (TextUtils.isEmpty(content))
            return
        if (!checkNetwork())
            return
        // Parameters reach ForumApi.addGoodsComment in the order received, and the AddCommentBean
        // result is passed on unchanged while attached.
        ForumApi.addGoodsComment(mView?.getContext0(), type, uid, content, tag, flag, sid, businessType
                , object : ResultCallback<AddCommentBean> {
            override fun callBack(result: Int, data: AddCommentBean?) {
                handleLoginExpired(result)
                if (isAttached) {
                    singleListener.callBack(result, data)
                }
            }
        })

    }


}
