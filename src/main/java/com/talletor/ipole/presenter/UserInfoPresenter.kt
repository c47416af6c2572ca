/*
 * Drives a user profile screen: it loads the profile, post lists and goods for the view, and sends
 * follow, like, collect, comment, post and lookup requests to ForumApi. It also keeps the fan
 * count and head picture in UserSession. Callback methods run handleLoginExpired on each result
 * and pass the result to the caller's listener only while the presenter is still attached. A new
 * head picture goes through uploadHeadPic, then updateHeadPic, then cacheHeadPic. The Flowable
 * chains started here are registered with addDisposable.
 */
package com.talletor.ipole.presenter

import android.text.TextUtils
import com.talletor.ipole.R
import com.talletor.ipole.api.ForumApi
import com.talletor.ipole.base.BasePresenter
import com.talletor.ipole.bean.BaseData
import com.talletor.ipole.bean.BaseListData
import com.talletor.ipole.bean.ByAuthorBean
import com.talletor.ipole.bean.DataBody
import com.talletor.ipole.bean.LikeBean
import com.talletor.ipole.bean.PostAddComment
import com.talletor.ipole.bean.PubPostBean
import com.talletor.ipole.bean.ShopProdBean
import com.talletor.ipole.bean.Tags
import com.talletor.ipole.bean.UserInfo
import com.talletor.ipole.bean.UserInfoBean
import com.talletor.ipole.http.ApiManager
import com.talletor.ipole.http.ApiObserver
import com.talletor.ipole.http.RxRequest
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.listener.ResultCallback
import com.talletor.ipole.ui.userinfo.view.UserProfileView
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList

class UserInfoPresenter : BasePresenter<UserProfileView>() {

    fun loadHomePage() {
        if (!checkNetwork()) return
        val userId = this.userId
        RxRequest<Any>().execute(ApiManager.instance.api.getUserHomePage(userId), object : ApiObserver<Any>() {

            override fun onNext(data: Any) {
                handleHomePage(data as BaseData<UserInfoBean>)
            }

            // Status 1 fills the view and status 3 finishes the view's activity, if getActivity0
            // returns one; other statuses are otherwise dropped.
            private fun handleHomePage(bean: BaseData<UserInfoBean>) {
                handleLoginExpired(bean.status)
                if (bean.status == 1) {
                    mView?.userHomePage(bean.data)
                } else if (bean.status == 3) {
                    mView?.getActivity0()?.finish()
                }
            }

        })
    }

    /**
     * Fetches posts through getPostsByAuthor. loadAuthorWorks below calls getPostsByUser with the
     * same arguments and feeds the same authorList callback on the view.
     */
    fun loadAuthorList(authorId: Int, loginUserId: Int, page: Int, load: Boolean) {
        if (!checkNetwork()) return
        RxRequest<Any>().execute(ApiManager.instance.api.getPostsByAuthor(authorId, loginUserId, page), object : ApiObserver<Any>(getContext(), load, mView) {

            override fun onNext(data: Any) {
                handleAuthorList(data as BaseListData<ByAuthorBean>)
            }

            private fun handleAuthorList(bean: BaseListData<ByAuthorBean>) {
                handleLoginExpired(bean.status)
                if (bean.status == 1) {
                    mView?.authorList(bean.data)
                }
            }

        })
    }

    fun loadAuthorWorks(authorId: Int, loginUserId: Int, page: Int, load: Boolean) {
        if (!checkNetwork()) return
        RxRequest<Any>().execute(ApiManager.instance.api.getPostsByUser(authorId, loginUserId, page), object : ApiObserver<Any>(getContext(), load, mView) {

            override fun onNext(data: Any) {
                handleAuthorWorks(data as BaseListData<ByAuthorBean>)
            }

            private fun handleAuthorWorks(bean: BaseListData<ByAuthorBean>) {
                handleLoginExpired(bean.status)
                if (bean.status == 1) {
                    mView?.authorList(bean.data)
                }
            }
        })
    }

    fun loadGoodsList(userId: Int, page: Int, load: Boolean) {
        if (!checkNetwork()) return
        // The third argument is fixed at 10 for every page requested.
        RxRequest<Any>().execute(ApiManager.instance.api.getGoodsByAuthor(userId, page, 10), object : ApiObserver<Any>(getContext(), load, mView) {

            override fun onNext(data: Any) {
                handleGoodsList(data as BaseListData<ShopProdBean>)
            }

            private fun handleGoodsList(result: BaseListData<ShopProdBean>) {
                handleLoginExpired(result.status)
                if (result.status == 1) {
                    mView?.goodsAuthor(result.data)
                }
            }
        })
    }

    fun toggleFollow(authorId: Int, favourite: Boolean,
                     codeDataListener: ResultCallback<Any>) {
        if (!checkNetwork()) return
        ForumApi.favoritePost(mView?.getContext0(), authorId, favourite, object : ResultCallback<Any> {
            override fun callBack(code: Int, data: Any?) {
                handleLoginExpired(code)
                // handleLoginExpired runs first, even after the view has detached; only the
                // forwarding to the caller is skipped once detached. The raw code is forwarded, so
                // the caller must check for failure.
                if (!isAttached) return
                codeDataListener.callBack(code, data)
            }
        })
    }

    fun toggleLike(postId: Int, liked: Boolean, codeDataListener: ResultCallback<LikeBean>) {
        if (!checkNetwork()) return
        // Same pattern as toggleFollow, except that the result is cast to LikeBean, so a null
        // result reaches the listener as null.
        ForumApi.likeComment(mView?.getContext0(), postId, liked, object : ResultCallback<Any> {
            override fun callBack(code: Int, data: Any?) {
                handleLikeResult(code, data as LikeBean?)
            }

            private fun handleLikeResult(code: Int, bean: LikeBean?) {
                handleLoginExpired(code)
                if (!isAttached) return
                codeDataListener.callBack(code, bean)
            }
        })
    }

    fun toggleCollect(postId: Int, collected: Boolean,
                      codeDataListener: ResultCallback<LikeBean>) {
        if (!checkNetwork()) return
        // Same pattern as toggleLike, sent through ForumApi.pointComment with the collected flag.
        ForumApi.pointComment(mView?.getContext0(), postId, collected, object : ResultCallback<Any> {
            override fun callBack(code: Int, data: Any?) {
                handleCollectResult(code, data as LikeBean?)
            }

            private fun handleCollectResult(code: Int, bean: LikeBean?) {
                handleLoginExpired(code)
                if (!isAttached) return
                codeDataListener.callBack(code, bean)
            }
        })
    }

    fun addComment(postId: Int?, parentId: Int?, content: CharSequence, rel: Int,
                   isHide: Boolean, pOfficial: Int, pHelpful: Int,
                   atIds: ArrayList<Int>, singleListener: ResultCallback<PostAddComment>) {
        // Null ids or empty content end the call silently, and singleListener is never invoked, so
        // a caller must not wait on it in these cases.
        if (postId == null || parentId == null) return
        if (TextUtils.isEmpty(content)) return
        if (!checkNetwork()) return
        ForumApi.addPostComment(mView?.getContext0(), postId, parentId, content, rel,
                isHide, pOfficial, pHelpful, atIds, object : ResultCallback<Any> {

            override fun callBack(code: Int, data: Any?) {
                handleCommentResult(code, data as PostAddComment?)
            }

            private fun handleCommentResult(code: Int, comment: PostAddComment?) {
                handleLoginExpired(code)
                if (!isAttached) return
                singleListener.callBack(code, comment)
            }

        })
    }

    fun publishPost(postId: Int, listener: ResultCallback<PubPostBean>?) {
        if (!checkNetwork()) return
        // Sends postId through ForumApi.hidePost and hands the result, cast to PubPostBean, to the
        // optional listener.
        ForumApi.hidePost(getContext(), postId, object : ResultCallback<Any> {
            override fun callBack(code: Int, data: Any?) {
                handlePublishResult(code, data as PubPostBean?)
            }

            private fun handlePublishResult(code: Int, bean: PubPostBean?) {
                handleLoginExpired(code)
                if (!isAttached) return
                listener?.callBack(code, bean)
            }
        })
    }

    fun queryUserInfos(names: ArrayList<String>, codeDataListener: ResultCallback<List<UserInfo>>) {
        if (!checkNetwork()) return
        ForumApi.getUsersByNames(getContext(), names, object : ResultCallback<Any> {

            override fun callBack(code: Int, data: Any?) {
                handleUserInfos(code, data as List<UserInfo>?)
            }

            private fun handleUserInfos(code: Int, userInfo: List<UserInfo>?) {
                handleLoginExpired(code)
                // Unlike the toggle methods, any code other than 1 is dropped here, so the
                // listener only ever sees code 1.
                if (code != 1 || !isAttached) return
                codeDataListener.callBack(code, userInfo)
            }
        })
    }

    fun queryTags(names: ArrayList<String>, codeDataListener: ResultCallback<List<Tags>>) {
        if (!checkNetwork()) return
        ForumApi.getTagsByNames(getContext(), names, object : ResultCallback<Any> {
            override fun callBack(code: Int, data: Any?) {
                handleTags(code, data as List<Tags>?)
            }

            private fun handleTags(code: Int, list: List<Tags>?) {
                handleLoginExpired(code)
                // As in queryUserInfos, only code 1 reaches the listener, together with the
                // possibly null tag list.
                if (code != 1 || !isAttached) return
                codeDataListener.callBack(code, list)
            }
        })
    }

    /**
     * FanCountFilter compares fanNum with UserSession.myFanNum on an io thread. A stored 5 with
     * fanNum 7 gives true, while 5 with 5 gives false. The answer is delivered on the main thread,
     * and only while the presenter is attached.
     */
    fun checkFanCount(fanNum: Int, singleListener: KeyWordListener<Boolean>) {
        Flowable.just(fanNum)
                .map(FanCountFilter)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<Any> {

                    override fun accept(any: Any) {
                        notifyFanCheck(any as Boolean?)
                    }

                    private fun notifyFanCheck(it: Boolean?) {
                        if (!isAttached) return
                        // A null result is passed on as false.
                        singleListener.accept(it ?: false)
                    }

                }).apply { addDisposable(this) }
    }

    /**
     * Overwrites the count that checkFanCount compares against. If this runs before a check with
     * the same number, that check sees equal values and yields false.
     */
    fun cacheFanCount(fanNum: Int) {
        Flowable.just(fanNum)
                .map(FanCountSaveAction)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe().apply { addDisposable(this) }
    }

    fun uploadHeadPic(picPath: String) {
        // An empty path returns before any upload is attempted.
        if (!checkNetwork() || picPath.isEmpty()) return
        ForumApi.uploadPic(getContext(), picPath, object : ResultCallback<Any> {
            override fun callBack(code: Int, data: Any?) {
                handleUploadResult(code, data as String?)
            }

            private fun handleUploadResult(code: Int, data: String?) {
                handleLoginExpired(code)
                if (code != 1) return
                // A null upload result becomes an empty string, which updateHeadPic rejects, so no
                // update request follows.
                val headUri = data ?: ""
                updateHeadPic(headUri)
            }
        })
    }

    fun updateHeadPic(headUri: String?) {
        if (!checkNetwork() || headUri.isNullOrEmpty()) return
        val body = DataBody()
                .add("headPic", headUri)
                .add("id", userId)
        RxRequest<Any>().execute(ApiManager.instance.api.completeUserInfo(body), object : ApiObserver<Any>() {

            override fun onNext(data: Any) {
                handleHeadPicUpdate(data as BaseData<UserInfo>)
            }

            private fun handleHeadPicUpdate(bean: BaseData<UserInfo>) {
                if (bean.status == 1) {
                    // A success that carries no data returns without a toast or caching.
                    val user = bean.data ?: return
                    showToast(getString2(R.string.successfully_modified))
                    cacheHeadPic(user)
                } else {
                    showToast(bean.msg ?: "")
                }
            }

        })
    }

    fun cacheHeadPic(userInfo: UserInfo) {
        // The emitted false is only a trigger: HeadPicCacheAction ignores it and writes
        // userInfo.headPic into UserSession on an io thread.
        Flowable.just(false)
                .map(HeadPicCacheAction(userInfo))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe().apply { addDisposable(this) }
    }

}
