/*
 * Wraps forum, comment, reaction, upload and message requests in one pattern. A public method
 * builds its arguments, usually a DataBody of named fields, gets an observable from
 * ApiManager.instance.api, and passes it with a private observer to RxRequest.execute. Each
 * observer receives the decoded BaseData or BaseListData and forwards status and data to the
 * caller's ResultCallback, and most treat status 1 as success and toast the server's msg
 * otherwise. The callback hears of a failed request, as status -1 with null data, only in
 * observers that override onError to do so.
 */
package com.talletor.ipole.api

import android.content.Context
import com.talletor.ipole.R
import com.talletor.ipole.bean.AddCommentBean
import com.talletor.ipole.bean.AtUserBean
import com.talletor.ipole.bean.BaseData
import com.talletor.ipole.bean.BaseListData
import com.talletor.ipole.bean.CollectBean
import com.talletor.ipole.bean.DataBody
import com.talletor.ipole.bean.LikeBean
import com.talletor.ipole.bean.PostAddComment
import com.talletor.ipole.bean.PubPostBean
import com.talletor.ipole.bean.ShowActivityBean
import com.talletor.ipole.bean.Tags
import com.talletor.ipole.bean.UnReadBean
import com.talletor.ipole.bean.UserInfo
import com.talletor.ipole.http.ApiManager
import com.talletor.ipole.http.ApiObserver
import com.talletor.ipole.http.RxRequest
import com.talletor.ipole.listener.ResultCallback
import com.talletor.ipole.utils.ToastHelper
import okhttp3.MediaType
import okhttp3.RequestBody
import java.io.File

/**
 * 论坛API接口
 */
object ForumApi {

    /**
     * 获取活动列表
     */
    fun getActivityList(codeDataListener: ResultCallback<List<ShowActivityBean>>) {
        // ActivityListObserver delivers the server's status and list on a response, and -1 with
        // null data when the request fails. A caller therefore always gets exactly one callback,
        // either way.
        val observable = ApiManager.instance.api.getActivities()
        RxRequest<BaseListData<ShowActivityBean>>().execute(observable, ActivityListObserver(codeDataListener))
    }

    /**
     * 获取未读消息数
     */
    fun getUnreadCount(codeDataListener: ResultCallback<UnReadBean>) {
        // UnreadCountObserver overrides onError with an empty body, so a failed request never
        // reaches codeDataListener. Only server responses, of any status, are delivered.
        val observable = ApiManager.instance.api.getUnreadCount()
        RxRequest<BaseData<UnReadBean>>().execute(observable, UnreadCountObserver(codeDataListener))
    }

    /**
     * 发布帖子
     *
     * @param context 上下文
     * @param postId 帖子ID
     * @param userId 用户ID
     * @param headPics 图片URL
     * @param desc 描述
     * @param atUsers @用户列表
     * @param tags 标签列表
     * @param codeDataListener 回调
     */
    fun publishPost(
        context: Context?,
        postId: Int,
        userId: Int,
        headPics: String,
        desc: String,
        atUsers: ArrayList<UserInfo>?,
        tags: ArrayList<Tags>?,
        codeDataListener: ResultCallback<PubPostBean>
    ) {
        // Only positive user ids are kept. For example, users with ids 5, 0 and 7 yield atIds [5,
        // 7]. A null atUsers list leaves atIds empty rather than failing.
        val atIds = arrayListOf<Int>()
        atUsers?.forEach { user ->
            user.id.takeIf { it > 0 }?.let { atIds.add(it) }
        }

        // A tag id may be null. A null id counts as 0 and is dropped along with non-positive ids,
        // so tags with ids null, 3 and -2 yield tagIds [3].
        val tagIds = arrayListOf<Int>()
        tags?.forEach { tag ->
            tag.id.takeIf { (it ?: 0) > 0 }?.let { tagIds.add(it) }
        }

        // Publishing goes to post/addPost (postId names the post being edited) and hiding to
        // post/deletePost. Status 1 here and status 0 in hidePost go with them.
        val body = DataBody()
            .add("postId", postId)
            .add("userId", userId)
            .add("headPics", headPics)
            .add("desc", desc)
            .add("status", 1)
            .add("atIds", atIds.toList())
            .add("tagIds", tagIds.toList())

        // This request hands the caller's context and a true flag to ApiObserver through
        // PublishPostObserver. That observer has no onError override, so a failed request never
        // reaches codeDataListener.
        val observable = ApiManager.instance.api.publishPost(body)
        RxRequest<BaseData<PubPostBean>>().execute(observable, PublishPostObserver(codeDataListener, context, context, true))
    }

    /**
     * 隐藏帖子
     */
    fun hidePost(
        context: Context?,
        postId: Int,
        codeDataListener: ResultCallback<PubPostBean>
    ) {
        // Only postId and status 0 are sent. The result comes back as a PubPostBean through
        // HidePostObserver, whose onNext matches PublishPostObserver line for line.
        val body = DataBody()
            .add("postId", postId)
            .add("status", 0)

        val observable = ApiManager.instance.api.deletePost(body)
        RxRequest<BaseData<PubPostBean>>().execute(observable, HidePostObserver(codeDataListener, context, context, true))
    }

    /**
     * 检查名称
     */
    fun checkName(name: String, codeDataListener: ResultCallback<String>) {
        // The name travels under the key name. CheckNameObserver always hands the callback a
        // non-null string, and substitutes an empty string when the server returns no data.
        val body = DataBody().add("name", name)
        RxRequest<BaseData<String>>().execute(ApiManager.instance.api.checkUserAccount(body), CheckNameObserver(codeDataListener))
    }

    /**
     * 根据名称获取用户
     */
    fun getUsersByNames(
        context: Context?,
        names: ArrayList<String>,
        codeDataListener: ResultCallback<List<UserInfo>>
    ) {
        // An empty list returns before any request is made, so the callback is never invoked in
        // that case. Callers that wait on it must handle an empty list themselves.
        if (names.isEmpty()) return
        val body = DataBody().add("names", names.toList())
        RxRequest<BaseListData<UserInfo>>().execute(
            ApiManager.instance.api.searchUsersByName(body),
            UsersByNamesObserver(codeDataListener, context, context, true)
        )
    }

    /**
     * 根据标签名称获取标签
     */
    fun getTagsByNames(
        context: Context?,
        tagNames: ArrayList<String>,
        codeDataListener: ResultCallback<List<Tags>>
    ) {
        // This is the same empty-list guard as in getUsersByNames: with no tag names, nothing is
        // sent and codeDataListener is never called.
        if (tagNames.isEmpty()) return
        val body = DataBody().add("tagNames", tagNames.toList())
        RxRequest<BaseListData<Tags>>().execute(
            ApiManager.instance.api.getTagByName(body),
            TagsByNamesObserver(codeDataListener, context, context, true)
        )
    }

    /**
     * 搜索@用户
     */
    fun searchAtUsers(keyword: String, postId: Int, codeDataListener: ResultCallback<List<AtUserBean>>) {
        // keyword and postId are passed as separate arguments rather than in a DataBody.
        // AtUserSearchObserver does not override onError, so a failed search produces no callback.
        val observable = ApiManager.instance.api.getAtUsers(keyword, postId, 10)
        RxRequest<BaseListData<AtUserBean>>().execute(observable, AtUserSearchObserver(codeDataListener))
    }

    /**
     * 上传单张图片
     */
    fun uploadPic(
        context: Context?,
        picPath: String,
        codeDataListener: ResultCallback<String>
    ) {
        // LinkedHashMap keeps parts in insertion order. Here it holds at most one entry.
        val params = LinkedHashMap<String, RequestBody>()
        // An empty path skips adding the part, and the upload is still issued with an empty map.
        if (picPath.isNotEmpty()) {
            val file = File(picPath)
            // RequestBody.create with a File does not read the file at this point; the bytes are
            // read when the body is written. A missing or unreadable path therefore fails during
            // the request rather than here.
            val requestBody = RequestBody.create(MediaType.parse("image/jpeg"), file)
            // The key is pics followed by a quote and a filename attribute holding only file.name,
            // so the directory never appears. For /a/b/photo.jpg, the part after pics is \";
            // filename=\"photo.jpg.
            params["pics\"; filename=\"${file.name}"] = requestBody
        }
        RxRequest<BaseData<String>>().execute(
            ApiManager.instance.api.uploadPictures(params),
            UploadPicObserver(codeDataListener, context, context, true)
        )
    }

    /**
     * 上传多张图片
     */
    fun uploadPics(
        context: Context?,
        files: List<File>?,
        codeDataListener: ResultCallback<String>
    ) {
        // A null files list sends an upload with no parts, which matches the empty-path case in
        // uploadPic.
        val params = LinkedHashMap<String, RequestBody>()
        files?.forEach { file ->
            val requestBody = RequestBody.create(MediaType.parse("image/jpeg"), file)
            // Keys are built from file.name. When two files in different folders share a name,
            // the later one gets a numbered prefix on its filename, so each file is sent as its
            // own part.
            var key = "pics\"; filename=\"${file.name}"
            // n restarts at 1 for each file. Three files all named a.jpg get the names a.jpg,
            // 1_a.jpg and 2_a.jpg: for the third file, a.jpg is taken, the retry 1_a.jpg is also
            // taken, n has advanced to 2, and 2_a.jpg is free.
            var n = 1
            while (params.containsKey(key)) {
                key = "pics\"; filename=\"${n++}_${file.name}"
            }
            // The loop exits only on an unused key, so no earlier part is overwritten and the map
            // ends up with one entry per file.
            params[key] = requestBody
        }
        RxRequest<BaseData<String>>().execute(
            ApiManager.instance.api.uploadPictures(params),
            UploadPicsObserver(codeDataListener, context, context, true)
        )
    }

    /**
     * 点赞/取消点赞帖子
     */
    fun likePost(
        context: Context?,
        postId: Int,
        implement: Boolean,
        codeDataListener: ResultCallback<LikeBean>
    ) {
        // Every like, point and collect call below sends the same single-field body holding
        // implement. The flag is also given to the observer, which toasts R.string.like when it is
        // true and R.string.dis_like when it is false.
        val body = DataBody().add("implement", implement)
        val observable = ApiManager.instance.api.likeGoods(postId, body)
        RxRequest<BaseData<LikeBean>>().execute(observable, LikePostObserver(codeDataListener, implement, context))
    }

    /**
     * 点赞/取消点赞评论
     */
    fun likeComment(
        context: Context?,
        commentId: Int,
        implement: Boolean,
        codeDataListener: ResultCallback<LikeBean>
    ) {
        val body = DataBody().add("implement", implement)
        // The comment id is passed beside the body rather than inside it. As with likePost, a
        // failed request reaches the callback as -1 with null.
        val observable = ApiManager.instance.api.likePost(commentId, body)
        RxRequest<BaseData<LikeBean>>().execute(observable, LikeCommentObserver(codeDataListener, implement, context))
    }

    /**
     * 踩/取踩帖子
     */
    fun pointPost(
        context: Context?,
        postId: Int,
        implement: Boolean,
        codeDataListener: ResultCallback<LikeBean>
    ) {
        // Point requests are built exactly like the like requests. Their observers toast
        // R.string.a_point or R.string.dis_a_point instead of the like strings.
        val body = DataBody().add("implement", implement)
        val observable = ApiManager.instance.api.unlikeGoods(postId, body)
        RxRequest<BaseData<LikeBean>>().execute(observable, PointPostObserver(codeDataListener, implement, context))
    }

    /**
     * 踩/取踩评论
     */
    fun pointComment(
        context: Context?,
        commentId: Int,
        implement: Boolean,
        codeDataListener: ResultCallback<LikeBean>
    ) {
        val body = DataBody().add("implement", implement)
        val observable = ApiManager.instance.api.unlikePost(commentId, body)
        RxRequest<BaseData<LikeBean>>().execute(observable, PointCommentObserver(codeDataListener, implement, context))
    }

    /**
     * 点赞/取消点赞回复
     */
    fun likeReply(
        context: Context?,
        postId: Int,
        replyId: Int,
        implement: Boolean,
        codeDataListener: ResultCallback<LikeBean>
    ) {
        // A reply is addressed by postId and then replyId, both passed beside the body, in that
        // order.
        val body = DataBody().add("implement", implement)
        val observable = ApiManager.instance.api.likeGoodsComment(postId, replyId, body)
        RxRequest<BaseData<LikeBean>>().execute(observable, LikeReplyObserver(codeDataListener, implement, context))
    }

    /**
     * 点赞/取消点赞话题
     */
    fun likeTopic(
        context: Context?,
        topicId: Int,
        implement: Boolean,
        codeDataListener: ResultCallback<LikeBean>
    ) {
        // topicId alone identifies the target. LikeTopicObserver handles the result exactly as
        // LikeReplyObserver does.
        val body = DataBody().add("implement", implement)
        val observable = ApiManager.instance.api.likePostReply(topicId, body)
        RxRequest<BaseData<LikeBean>>().execute(observable, LikeTopicObserver(codeDataListener, implement, context))
    }

    /**
     * 踩/取踩回复
     */
    fun pointReply(
        context: Context?,
        postId: Int,
        replyId: Int,
        implement: Boolean,
        codeDataListener: ResultCallback<LikeBean>
    ) {
        // This uses the same postId-then-replyId order as likeReply; only the api method and the
        // point toasts differ.
        val body = DataBody().add("implement", implement)
        val observable = ApiManager.instance.api.unlikeGoodsComment(postId, replyId, body)
        RxRequest<BaseData<LikeBean>>().execute(observable, PointReplyObserver(codeDataListener, implement, context))
    }

    /**
     * 踩/取踩话题
     */
    fun pointTopic(
        context: Context?,
        topicId: Int,
        implement: Boolean,
        codeDataListener: ResultCallback<LikeBean>
    ) {
        // This mirrors likeTopic, with the unlikePostReply method and point toasts.
        val body = DataBody().add("implement", implement)
        val observable = ApiManager.instance.api.unlikePostReply(topicId, body)
        RxRequest<BaseData<LikeBean>>().execute(observable, PointTopicObserver(codeDataListener, implement, context))
    }

    /**
     * 收藏/取消收藏帖子
     */
    fun collectPost(
        context: Context?,
        postId: Int,
        implement: Boolean,
        codeDataListener: ResultCallback<CollectBean>
    ) {
        // CollectPostObserver receives context twice: once for its success toasts and once for
        // ApiObserver, which here gets no showLoadingDialog argument.
        val body = DataBody().add("implement", implement)
        val observable = ApiManager.instance.api.collectGoods(postId, body)
        RxRequest<BaseData<CollectBean>>().execute(observable, CollectPostObserver(codeDataListener, implement, context, context))
    }

    /**
     * 收藏/取消收藏帖子
     */
    fun favoritePost(
        context: Context?,
        postId: Int,
        implement: Boolean,
        codeDataListener: ResultCallback<Any>
    ) {
        // This variant uses the api's collectPost method and delivers data untyped as Any, whereas
        // collectPost above uses collectGoods and a CollectBean. Both toast the same collection
        // strings.
        val body = DataBody().add("implement", implement)
        val observable = ApiManager.instance.api.collectPost(postId, body)
        RxRequest<BaseData<Any>>().execute(observable, FavoritePostObserver(codeDataListener, implement, context))
    }

    /**
     * 举报内容
     */
    fun reportContent(
        context: Context?,
        targetId: Int,
        targetType: String,
        implement: Boolean,
        codeDataListener: ResultCallback<String>
    ) {
        // targetId, targetType and implement go as plain arguments, not in a DataBody.
        // ReportObserver toasts the server's msg whatever the status.
        val observable = ApiManager.instance.api.followTarget(targetId, targetType, implement)
        RxRequest<BaseData<String>>().execute(observable, ReportObserver(codeDataListener))
    }

    /**
     * 添加商品评论
     */
    fun addGoodsComment(
        context: Context?,
        goodsId: Int,
        userId: Int,
        content: CharSequence,
        parentId: Int,
        anonym: Boolean,
        status: Int,
        starLevel: Int,
        codeDataListener: ResultCallback<AddCommentBean>
    ) {
        // content.toString() turns any CharSequence, such as styled text, into a plain String
        // before it goes into the body. The other fields pass through unchanged.
        val body = DataBody()
            .add("goodsId", goodsId)
            .add("userId", userId)
            .add("content", content.toString())
            .add("parentId", parentId)
            .add("anonym", anonym)
            .add("status", status)
            .add("starLevel", starLevel)
        val observable = ApiManager.instance.api.addGoodsComment(body)
        RxRequest<BaseData<AddCommentBean>>().execute(observable, AddGoodsCommentObserver(codeDataListener, context, context, true))
    }

    /**
     * 添加帖子评论
     */
    fun addPostComment(
        context: Context?,
        postId: Int,
        userId: Int,
        content: CharSequence,
        parentId: Int,
        anonym: Boolean,
        status: Int,
        starLevel: Int,
        atIds: ArrayList<Int>,
        codeDataListener: ResultCallback<PostAddComment>
    ) {
        // The fields match addGoodsComment, with postId in place of goodsId, plus atIds. toList
        // copies atIds, so later changes to the caller's ArrayList do not alter the body.
        val body = DataBody()
            .add("postId", postId)
            .add("userId", userId)
            .add("content", content.toString())
            .add("parentId", parentId)
            .add("anonym", anonym)
            .add("status", status)
            .add("starLevel", starLevel)
            .add("atIds", atIds.toList())

        val observable = ApiManager.instance.api.addPostReply(body)
        RxRequest<BaseData<PostAddComment>>().execute(observable, AddPostCommentObserver(codeDataListener, context, context, true))
    }

    /**
     * 执行操作
     */
    fun doOperation(operation: String, codeDataListener: ResultCallback<Any>) {
        // The operation string is passed unchanged to the api's deleteMessagesByType method.
        // OperationObserver toasts msg only when the status is not 1.
        val observable = ApiManager.instance.api.deleteMessagesByType(operation)
        RxRequest<BaseData<Any>>().execute(observable, OperationObserver(codeDataListener))
    }

    /**
     * 获取目标信息
     */
    fun fetchTargetInfo(context: Context?, targetId: Int, callback: ResultCallback<String>?) {
        // callback may be null. TargetInfoObserver calls it with a safe call, so passing null
        // still sends the request and still shows the msg toast.
        val body = DataBody().add("targetId", targetId)
        val observable = ApiManager.instance.api.addToBlacklist(body)
        RxRequest<BaseData<String>>().execute(observable, TargetInfoObserver(callback, context, context, true))
    }

    /**
     * 标记消息已读
     */
    fun markMessageRead(context: Context?, msgId: Int, callback: ResultCallback<String>?) {
        // As with fetchTargetInfo, a null callback is allowed. MarkMessageReadObserver suppresses
        // the toast for both status 1 and status 3.
        val body = DataBody().add("msgId", msgId)
        val observable = ApiManager.instance.api.deleteMessage(body)
        RxRequest<BaseData<String>>().execute(observable, MarkMessageReadObserver(callback, context, context, true))
    }

    // ============================================
    // Observer 内部类
    // ============================================

    private class ActivityListObserver(
        private val callback: ResultCallback<List<ShowActivityBean>>
    ) : ApiObserver<BaseListData<ShowActivityBean>>() {

        /**
         * super.onNext runs before the callback here, whereas several observers below, such as
         * PublishPostObserver, skip it.
         */
        override fun onNext(data: BaseListData<ShowActivityBean>) {
            super.onNext(data)
            callback.callBack(data.status, data.data)
        }

        /**
         * super.onError is not called, so ApiObserver's own error handling does not run for this
         * request; only the callback learns of the failure, as -1 with null.
         */
        override fun onError(e: Throwable) {
            callback.callBack(-1, null)
        }
    }

    /**
     * Unread counts are forwarded as-is, and no toast is shown for any status.
     */
    private class UnreadCountObserver(
        private val callback: ResultCallback<UnReadBean>
    ) : ApiObserver<BaseData<UnReadBean>>() {

        override fun onNext(data: BaseData<UnReadBean>) {
            super.onNext(data)
            callback.callBack(data.status, data.data)
        }

        // 错误时不做任何处理
        override fun onError(e: Throwable) {
        }
    }

    /**
     * onNext does not call super.onNext. The callback runs first, and a toast follows on any
     * status other than 1, using an empty string when msg is null. mContext and showLoadingDialog
     * go only to ApiObserver's constructor.
     */
    private class PublishPostObserver(
        private val callback: ResultCallback<PubPostBean>,
        private val context: Context?,
        mContext: Context?,
        showLoadingDialog: Boolean
    ) : ApiObserver<BaseData<PubPostBean>>(mContext, showLoadingDialog) {

        override fun onNext(data: BaseData<PubPostBean>) {
            callback.callBack(data.status, data.data)
            if (data.status != 1) {
                ToastHelper.showToast(data.msg ?: "")
            }
        }
    }

    /**
     * Same body as PublishPostObserver. If the success status or toast rule changes, both need the
     * same edit.
     */
    private class HidePostObserver(
        private val callback: ResultCallback<PubPostBean>,
        private val context: Context?,
        mContext: Context?,
        showLoadingDialog: Boolean
    ) : ApiObserver<BaseData<PubPostBean>>(mContext, showLoadingDialog) {

        override fun onNext(data: BaseData<PubPostBean>) {
            callback.callBack(data.status, data.data)
            if (data.status != 1) {
                ToastHelper.showToast(data.msg ?: "")
            }
        }
    }

    /**
     * Used for a single upload. data is passed on as delivered, so it may be null, and a status
     * other than 1 toasts msg.
     */
    private class UploadPicObserver(
        private val callback: ResultCallback<String>,
        private val context: Context?,
        mContext: Context?,
        showLoadingDialog: Boolean
    ) : ApiObserver<BaseData<String>>(mContext, showLoadingDialog) {

        override fun onNext(data: BaseData<String>) {
            callback.callBack(data.status, data.data)
            if (data.status != 1) {
                ToastHelper.showToast(data.msg ?: "")
            }
        }
    }

    /**
     * Handled the same way as UploadPicObserver. Neither overrides onError, so a failed upload
     * leaves the callback uncalled.
     */
    private class UploadPicsObserver(
        private val callback: ResultCallback<String>,
        private val context: Context?,
        mContext: Context?,
        showLoadingDialog: Boolean
    ) : ApiObserver<BaseData<String>>(mContext, showLoadingDialog) {

        override fun onNext(data: BaseData<String>) {
            callback.callBack(data.status, data.data)
            if (data.status != 1) {
                ToastHelper.showToast(data.msg ?: "")
            }
        }
    }

    /**
     * On a status other than 1, the toast text is taken from data, not msg, and the callback
     * receives that same text. For example, status 0 with data X passes (0, X) and toasts X, while
     * a null data becomes an empty string in both places.
     */
    private class CheckNameObserver(
        private val callback: ResultCallback<String>
    ) : ApiObserver<BaseData<String>>() {

        override fun onNext(data: BaseData<String>) {
            callback.callBack(data.status, data.data ?: "")
            if (data.status != 1) {
                ToastHelper.showToast(data.data ?: "")
            }
        }
    }

    /**
     * Calls super.onNext first, then delivers the matched users, which may be null, and toasts msg
     * when the status is not 1.
     */
    private class UsersByNamesObserver(
        private val callback: ResultCallback<List<UserInfo>>,
        private val context: Context?,
        mContext: Context?,
        showLoadingDialog: Boolean
    ) : ApiObserver<BaseListData<UserInfo>>(mContext, showLoadingDialog) {

        override fun onNext(data: BaseListData<UserInfo>) {
            super.onNext(data)
            callback.callBack(data.status, data.data)
            if (data.status != 1) {
                ToastHelper.showToast(data.msg ?: "")
            }
        }
    }

    /**
     * Mirrors UsersByNamesObserver for tags, including the super.onNext call and the toast on any
     * status other than 1.
     */
    private class TagsByNamesObserver(
        private val callback: ResultCallback<List<Tags>>,
        private val context: Context?,
        mContext: Context?,
        showLoadingDialog: Boolean
    ) : ApiObserver<BaseListData<Tags>>(mContext, showLoadingDialog) {

        override fun onNext(data: BaseListData<Tags>) {
            super.onNext(data)
            callback.callBack(data.status, data.data)
            if (data.status != 1) {
                ToastHelper.showToast(data.msg ?: "")
            }
        }
    }

    /**
     * Takes no context, so ApiObserver is built with its no-argument constructor. The onNext body
     * matches UsersByNamesObserver.
     */
    private class AtUserSearchObserver(
        private val callback: ResultCallback<List<AtUserBean>>
    ) : ApiObserver<BaseListData<AtUserBean>>() {

        override fun onNext(data: BaseListData<AtUserBean>) {
            super.onNext(data)
            callback.callBack(data.status, data.data)
            if (data.status != 1) {
                ToastHelper.showToast(data.msg ?: "")
            }
        }
    }

    /**
     * The callback always runs before the toast. On status 1 the toast text comes from context, so
     * a null context means only the callback happens. On any other status, msg is toasted without
     * needing context.
     */
    private class LikePostObserver(
        private val callback: ResultCallback<LikeBean>,
        private val implement: Boolean,
        private val context: Context?
    ) : ApiObserver<BaseData<LikeBean>>() {

        override fun onNext(data: BaseData<LikeBean>) {
            callback.callBack(data.status, data.data)
            if (data.status == 1) {
                if (implement) {
                    context?.let { ToastHelper.showToast(it.getString(R.string.like)) }
                } else {
                    context?.let { ToastHelper.showToast(it.getString(R.string.dis_like)) }
                }
            } else {
                ToastHelper.showToast(data.msg ?: "")
            }
        }

        /**
         * super.onError runs first, then the callback receives -1 and null. Every reaction and
         * collect observer below repeats this order.
         */
        override fun onError(e: Throwable) {
            super.onError(e)
            callback.callBack(-1, null)
        }
    }

    /**
     * Same logic as LikePostObserver, applied to comment likes.
     */
    private class LikeCommentObserver(
        private val callback: ResultCallback<LikeBean>,
        private val implement: Boolean,
        private val context: Context?
    ) : ApiObserver<BaseData<LikeBean>>() {

        override fun onNext(data: BaseData<LikeBean>) {
            callback.callBack(data.status, data.data)
            if (data.status == 1) {
                if (implement) {
                    context?.let { ToastHelper.showToast(it.getString(R.string.like)) }
                } else {
                    context?.let { ToastHelper.showToast(it.getString(R.string.dis_like)) }
                }
            } else {
                ToastHelper.showToast(data.msg ?: "")
            }
        }

        override fun onError(e: Throwable) {
            super.onError(e)
            callback.callBack(-1, null)
        }
    }

    /**
     * On status 1 it toasts R.string.a_point when implement is true and R.string.dis_a_point when
     * it is false. Other statuses toast msg.
     */
    private class PointPostObserver(
        private val callback: ResultCallback<LikeBean>,
        private val implement: Boolean,
        private val context: Context?
    ) : ApiObserver<BaseData<LikeBean>>() {

        override fun onNext(data: BaseData<LikeBean>) {
            callback.callBack(data.status, data.data)
            if (data.status == 1) {
                if (implement) {
                    context?.let { ToastHelper.showToast(it.getString(R.string.a_point)) }
                } else {
                    context?.let { ToastHelper.showToast(it.getString(R.string.dis_a_point)) }
                }
            } else {
                ToastHelper.showToast(data.msg ?: "")
            }
        }

        override fun onError(e: Throwable) {
            super.onError(e)
            callback.callBack(-1, null)
        }
    }

    /**
     * Same logic as PointPostObserver, applied to comments.
     */
    private class PointCommentObserver(
        private val callback: ResultCallback<LikeBean>,
        private val implement: Boolean,
        private val context: Context?
    ) : ApiObserver<BaseData<LikeBean>>() {

        override fun onNext(data: BaseData<LikeBean>) {
            callback.callBack(data.status, data.data)
            if (data.status == 1) {
                if (implement) {
                    context?.let { ToastHelper.showToast(it.getString(R.string.a_point)) }
                } else {
                    context?.let { ToastHelper.showToast(it.getString(R.string.dis_a_point)) }
                }
            } else {
                ToastHelper.showToast(data.msg ?: "")
            }
        }

        override fun onError(e: Throwable) {
            super.onError(e)
            callback.callBack(-1, null)
        }
    }

    /**
     * Same logic as LikePostObserver, applied to replies addressed by post and reply id.
     */
    private class LikeReplyObserver(
        private val callback: ResultCallback<LikeBean>,
        private val implement: Boolean,
        private val context: Context?
    ) : ApiObserver<BaseData<LikeBean>>() {

        override fun onNext(data: BaseData<LikeBean>) {
            callback.callBack(data.status, data.data)
            if (data.status == 1) {
                if (implement) {
                    context?.let { ToastHelper.showToast(it.getString(R.string.like)) }
                } else {
                    context?.let { ToastHelper.showToast(it.getString(R.string.dis_like)) }
                }
            } else {
                ToastHelper.showToast(data.msg ?: "")
            }
        }

        override fun onError(e: Throwable) {
            super.onError(e)
            callback.callBack(-1, null)
        }
    }

    /**
     * Same logic as LikePostObserver, applied to topics.
     */
    private class LikeTopicObserver(
        private val callback: ResultCallback<LikeBean>,
        private val implement: Boolean,
        private val context: Context?
    ) : ApiObserver<BaseData<LikeBean>>() {

        override fun onNext(data: BaseData<LikeBean>) {
            callback.callBack(data.status, data.data)
            if (data.status == 1) {
                if (implement) {
                    context?.let { ToastHelper.showToast(it.getString(R.string.like)) }
                } else {
                    context?.let { ToastHelper.showToast(it.getString(R.string.dis_like)) }
                }
            } else {
                ToastHelper.showToast(data.msg ?: "")
            }
        }

        override fun onError(e: Throwable) {
            super.onError(e)
            callback.callBack(-1, null)
        }
    }

    /**
     * Same logic as PointPostObserver, applied to replies.
     */
    private class PointReplyObserver(
        private val callback: ResultCallback<LikeBean>,
        private val implement: Boolean,
        private val context: Context?
    ) : ApiObserver<BaseData<LikeBean>>() {

        override fun onNext(data: BaseData<LikeBean>) {
            callback.callBack(data.status, data.data)
            if (data.status == 1) {
                if (implement) {
                    context?.let { ToastHelper.showToast(it.getString(R.string.a_point)) }
                } else {
                    context?.let { ToastHelper.showToast(it.getString(R.string.dis_a_point)) }
                }
            } else {
                ToastHelper.showToast(data.msg ?: "")
            }
        }

        override fun onError(e: Throwable) {
            super.onError(e)
            callback.callBack(-1, null)
        }
    }

    /**
     * Same logic as PointPostObserver, applied to topics.
     */
    private class PointTopicObserver(
        private val callback: ResultCallback<LikeBean>,
        private val implement: Boolean,
        private val context: Context?
    ) : ApiObserver<BaseData<LikeBean>>() {

        override fun onNext(data: BaseData<LikeBean>) {
            callback.callBack(data.status, data.data)
            if (data.status == 1) {
                if (implement) {
                    context?.let { ToastHelper.showToast(it.getString(R.string.a_point)) }
                } else {
                    context?.let { ToastHelper.showToast(it.getString(R.string.dis_a_point)) }
                }
            } else {
                ToastHelper.showToast(data.msg ?: "")
            }
        }

        override fun onError(e: Throwable) {
            super.onError(e)
            callback.callBack(-1, null)
        }
    }

    /**
     * This is the only observer that calls ApiObserver with mContext alone. On status 1 it toasts
     * R.string.successful_collection when implement is true and R.string.cancel_collection when it
     * is false.
     */
    private class CollectPostObserver(
        private val callback: ResultCallback<CollectBean>,
        private val implement: Boolean,
        private val context: Context?,
        mContext: Context?
    ) : ApiObserver<BaseData<CollectBean>>(mContext) {

        override fun onNext(data: BaseData<CollectBean>) {
            callback.callBack(data.status, data.data)
            if (data.status == 1) {
                if (implement) {
                    context?.let { ToastHelper.showToast(it.getString(R.string.successful_collection)) }
                } else {
                    context?.let { ToastHelper.showToast(it.getString(R.string.cancel_collection)) }
                }
            } else {
                ToastHelper.showToast(data.msg ?: "")
            }
        }

        override fun onError(e: Throwable) {
            super.onError(e)
            callback.callBack(-1, null)
        }
    }

    /**
     * Uses the same toasts and error path as CollectPostObserver, but with untyped data and the
     * no-argument ApiObserver constructor.
     */
    private class FavoritePostObserver(
        private val callback: ResultCallback<Any>,
        private val implement: Boolean,
        private val context: Context?
    ) : ApiObserver<BaseData<Any>>() {

        override fun onNext(data: BaseData<Any>) {
            callback.callBack(data.status, data.data)
            if (data.status == 1) {
                if (implement) {
                    context?.let { ToastHelper.showToast(it.getString(R.string.successful_collection)) }
                } else {
                    context?.let { ToastHelper.showToast(it.getString(R.string.cancel_collection)) }
                }
            } else {
                ToastHelper.showToast(data.msg ?: "")
            }
        }

        override fun onError(e: Throwable) {
            super.onError(e)
            callback.callBack(-1, null)
        }
    }

    private class ReportObserver(
        private val callback: ResultCallback<String>
    ) : ApiObserver<BaseData<String>>() {

        /**
         * There is no status check: the callback gets the raw status, and msg is toasted after
         * every response, as an empty string when msg is null.
         */
        override fun onNext(data: BaseData<String>) {
            callback.callBack(data.status, data.data)
            ToastHelper.showToast(data.msg ?: "")
        }

        override fun onError(e: Throwable) {
            super.onError(e)
            callback.callBack(-1, null)
        }
    }

    /**
     * Has no super.onNext call and no status check. The callback receives the raw status, and msg
     * is toasted for every status. With no onError override, failures never reach the callback.
     */
    private class AddGoodsCommentObserver(
        private val callback: ResultCallback<AddCommentBean>,
        private val context: Context?,
        mContext: Context?,
        showLoadingDialog: Boolean
    ) : ApiObserver<BaseData<AddCommentBean>>(mContext, showLoadingDialog) {

        override fun onNext(data: BaseData<AddCommentBean>) {
            callback.callBack(data.status, data.data)
            ToastHelper.showToast(data.msg ?: "")
        }
    }

    /**
     * Same behaviour as AddGoodsCommentObserver, applied to the post reply result.
     */
    private class AddPostCommentObserver(
        private val callback: ResultCallback<PostAddComment>,
        private val context: Context?,
        mContext: Context?,
        showLoadingDialog: Boolean
    ) : ApiObserver<BaseData<PostAddComment>>(mContext, showLoadingDialog) {

        override fun onNext(data: BaseData<PostAddComment>) {
            callback.callBack(data.status, data.data)
            ToastHelper.showToast(data.msg ?: "")
        }
    }

    private class OperationObserver(
        private val callback: ResultCallback<Any>
    ) : ApiObserver<BaseData<Any>>() {

        /**
         * Calls super.onNext before delivering, and stays silent on status 1.
         */
        override fun onNext(data: BaseData<Any>) {
            super.onNext(data)
            callback.callBack(data.status, data.data)
            if (data.status != 1) {
                ToastHelper.showToast(data.msg ?: "")
            }
        }
    }

    private class TargetInfoObserver(
        private val callback: ResultCallback<String>?,
        private val context: Context?,
        mContext: Context?,
        showLoadingDialog: Boolean
    ) : ApiObserver<BaseData<String>>(mContext, showLoadingDialog) {

        /**
         * Calls super.onNext, then calls the nullable callback with a safe call. A toast of msg
         * follows on every status.
         */
        override fun onNext(data: BaseData<String>) {
            super.onNext(data)
            callback?.callBack(data.status, data.data)
            ToastHelper.showToast(data.msg ?: "")
        }
    }

    private class MarkMessageReadObserver(
        private val callback: ResultCallback<String>?,
        private val context: Context?,
        mContext: Context?,
        showLoadingDialog: Boolean
    ) : ApiObserver<BaseData<String>>(mContext, showLoadingDialog) {

        override fun onNext(data: BaseData<String>) {
            super.onNext(data)
            callback?.callBack(data.status, data.data)
            // Statuses 1 and 3 show no toast, while any other, for example 2, toasts msg. The
            // callback above has already run in every case.
            if (data.status != 1 && data.status != 3) {
                ToastHelper.showToast(data.msg ?: "")
            }
        }
    }
}
