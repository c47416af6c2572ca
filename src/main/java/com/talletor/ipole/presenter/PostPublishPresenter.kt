/*
 * Publishes a new forum post or updates an existing one through a chain of asynchronous steps:
 * publish resolves @-mentioned names to users, publishWithUsers resolves tag names to tags,
 * uploadImagesAndPublish compresses and uploads local images, and then submitPost or updatePost
 * sends the post. publish must run first, because it stores publishType and post, and later steps
 * read them to choose between creating and updating. Each step stops without a message when a
 * callback code is not 1, after handleLoginExpired has seen that code. The draft helpers read and
 * write the draft JSON in UserSession on the io thread and report back only while isAttached is
 * true.
 */
package com.talletor.ipole.presenter

import com.talletor.ipole.R
import com.talletor.ipole.api.ForumApi
import com.talletor.ipole.api.UserSession
import com.talletor.ipole.base.BasePresenter
import com.talletor.ipole.bean.BaseData
import com.talletor.ipole.bean.DataBody
import com.talletor.ipole.bean.Post
import com.talletor.ipole.bean.PubPostBean
import com.talletor.ipole.bean.PubPostData
import com.talletor.ipole.bean.Tags
import com.talletor.ipole.bean.UserInfo
import com.talletor.ipole.http.ApiManager
import com.talletor.ipole.http.ApiObserver
import com.talletor.ipole.http.RxRequest
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.listener.ResultCallback
import com.talletor.ipole.ui.post.view.AddPostView
import com.talletor.ipole.widget.picker.bean.ImageItem
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import top.zibin.luban.Luban
import java.io.File

/**
 * 发布帖子
 */
class PostPublishPresenter : BasePresenter<AddPostView>() {

    //0、2:发表帖子 1:更新帖子
    private var publishType: Int = 0
    private var post: Post? = null

    fun publish(atNames: ArrayList<String>?, tagNames: ArrayList<String>?,
                images: ArrayList<ImageItem>?, content: String, publishType: Int, post: Post?) {
        this.publishType = publishType
        this.post = post
        if (!checkNetwork()) {
            return
        }

        // With no mentions the user lookup is skipped and null users are passed on, so submitPost
        // sends an empty atIds list.
        if (atNames.isNullOrEmpty()) {
            publishWithUsers(null, tagNames, images, content)
        } else {
            ForumApi.getUsersByNames(getContext(), atNames, object : ResultCallback<List<UserInfo>> {
                override fun callBack(code: Int, data: List<UserInfo>?) {
                    handleLoginExpired(code)
                    if (code == 1) {
                        // A successful response without data ends the chain, and nothing is shown
                        // to the user.
                        if (data == null) return
                        publishWithUsers(data as ArrayList<UserInfo>, tagNames, images, content)
                    }
                }
            })
        }
    }

    fun publishWithUsers(users: ArrayList<UserInfo>?, tagNames: ArrayList<String>?,
                         images: ArrayList<ImageItem>?, content: String) {
        if (!checkNetwork()) {
            return
        }
        // This follows the same pattern as publish: without tag names the lookup is skipped, tags
        // stay null, and tagIds is sent empty later.
        if (tagNames.isNullOrEmpty()) {
            uploadImagesAndPublish(images, users, null, content)
        } else {
            ForumApi.getTagsByNames(getContext(), tagNames, object : ResultCallback<List<Tags>> {
                override fun callBack(code: Int, data: List<Tags>?) {
                    handleLoginExpired(code)
                    if (code == 1) {
                        if (data == null) return
                        uploadImagesAndPublish(images, users, data as ArrayList<Tags>, content)
                    }
                }
            })
        }

    }

    fun uploadImagesAndPublish(images: ArrayList<ImageItem>?, users: ArrayList<UserInfo>?,
                               tags: ArrayList<Tags>?, content: String) {
        // At least one image is required both for creating and for updating. The list may mix
        // remote URLs and local paths.
        if (images.isNullOrEmpty()) {
            showToast(R.string.please_upload_an_image)
            return
        }
        if (!checkNetwork()) {
            return
        }
        mView?.showLoading()
        // The map on the io thread adds each remote URL here followed by a comma, and the
        // main-thread callback then appends the upload result; for example, remote a and b plus
        // upload result x give "a,b,x".
        var imgGroup = StringBuilder()

        val disposable = Flowable.just(images).map { it ->
            try {
                //检测本地图，压缩后上传
                val imagePaths = ArrayList<String>()
                for (item in it) {
                    val path = item.path ?: ""
                    // A path that starts with http, in any letter case, is already on the server
                    // and is kept as it is; every other path is treated as a local file to
                    // compress.
                    if (path.startsWith("http", true)) {
                        imgGroup.append(path).append(",")
                    } else {
                        imagePaths.add(item.path)
                    }
                }

                // Luban's get() compresses synchronously and returns the files, which is why this
                // call runs inside the map on the io scheduler.
                Luban.with(getContext())
                        .load(imagePaths.toList())
                        .get()
            } catch (e: Exception) {
                // A compression error hands on the local files uncompressed, as FeedbackPresenter
                // does.
                it.filter { !(it.path ?: "").startsWith("http", true) }.map { File(it.path) }
            }
        }.cache()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    mView?.hideLoading()
                    if (it == null) return@Consumer

                    // When the file list is empty, only an update (publishType 1) continues, and
                    // it sends the remote URLs alone, which still end in a comma, as in "a,b,";
                    // types 0 and 2 submit nothing here.
                    if (it.isEmpty()) {
                        if (publishType == 1) {
                            updatePost(imgGroup.toString(), content, users, tags)
                        }
                        return@Consumer
                    }

                    //上传图片
                    ForumApi.uploadPics(getContext(), it, object : ResultCallback<String> {
                        override fun callBack(code: Int, data: String?) {
                            handleLoginExpired(code)
                            if (code == 1) {
                                // A null upload result appends nothing, so only the remote URLs
                                // are sent.
                                val uploadImg = data ?: ""
                                imgGroup.append(uploadImg)
                                when (publishType) {
                                    0, 2 -> {
                                        // A new post sends the remote URLs together with the
                                        // uploaded ones.
                                        submitPost(users, tags, content, imgGroup.toString())
                                    }
                                    1 -> {
                                        updatePost(imgGroup.toString(), content, users, tags)
                                    }
                                }
                            }
                        }
                    })
                }, Consumer {
                    // On the error path only the loading indicator is hidden; no message is shown.
                    mView?.hideLoading()
                })

        addDisposable(disposable)
    }

    /**
     * 发表帖子
     */
    fun submitPost(users: ArrayList<UserInfo>?, tags: ArrayList<Tags>?, content: String, pics: String) {
        if (!checkNetwork()) return

        val atIds = ArrayList<Int>()
        if (users != null) {
            for (user in users) {
                if (user.id > 0) {
                    atIds.add(user.id)
                }
            }
        }

        val tagIds = ArrayList<Int>()
        if (tags != null) {
            for (tag in tags) {
                // Only ids above zero are sent, for users and for tags. A null tag id counts as 0,
                // so tags with ids 3, null and 0 give [3].
                val id = tag.id ?: 0
                if (id > 0) {
                    tagIds.add(id)
                }
            }
        }

        // This is the request body for a new post. status is always 1 here, and both id lists are
        // copied with toList.
        val dataBody = DataBody()
                .add("atIds", atIds.toList())
                .add("desc", content)
                .add("headPics", pics)
                .add("status", 1)
                .add("tagIds", tagIds.toList())
                .add("userId", userId)

        val request = RxRequest<BaseData<PubPostBean>>()
        request.execute(ApiManager.instance.api.publishPost(dataBody), object : ApiObserver<BaseData<PubPostBean>>(getContext(), true) {
            override fun onNext(baseData: BaseData<PubPostBean>) {
                handleLoginExpired(baseData.status)
                if (baseData.status == 1) {
                    showToast(R.string.successfully_released)
                    // The draft is cleared first, and only after that does the view receive the
                    // new post, on the main thread and only while it is still attached.
                    clearCacheThen(object : KeyWordListener<Boolean> {
                        override fun accept(flag: Boolean) {
                            mView?.addPost(baseData.data)
                        }
                    })
                } else {
                    showToast(baseData.msg ?: "")
                }
            }
        })
    }


    fun updatePost(pics: String, content: String, users: ArrayList<UserInfo>?, tags: ArrayList<Tags>?) {
        if (!checkNetwork()) return
        // If publish was given no post, the id falls back to 0.
        val id = post?.id ?: 0

        ForumApi.publishPost(getContext(), id, userId, pics, content, users, tags,
                object : ResultCallback<PubPostBean> {
                    override fun callBack(code: Int, data: PubPostBean?) {
                        handleLoginExpired(code)
                        if (code == 1) {
                            // Unlike submitPost, a successful update leaves the draft in
                            // UserSession untouched and notifies the view before the toast.
                            mView?.addPost(data)
                            showToast(R.string.update_suc)
                        }
                    }
                })
    }

    fun clearDraft() {
        // This runs on io with no observeOn and no error consumer, and the map result is
        // discarded.
        val disposable = Flowable.just(false).map(DraftClearer).subscribeOn(Schedulers.io()).subscribe()
        addDisposable(disposable)
    }

    fun clearCacheThen(listener: KeyWordListener<Boolean>?) {
        val disposable = Flowable.just(false)
                .map {
                    //清除缓存
                    if (publishType == 0) {
                        // Only a plain new post (publishType 0) empties the draft, after which
                        // DraftLoader returns a blank PubPostData; types 1 and 2 keep the draft.
                        UserSession.jsonString = ""
                    }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    // The listener always receives true, and a callback that arrives after the
                    // view detaches is dropped.
                    if (isAttached) {
                        listener?.accept(true)
                    }
                })

        addDisposable(disposable)
    }

    /**
     * 加载本地草稿
     */
    fun loadLocalDraft(listener: KeyWordListener<PubPostData>?) {
        // The empty string only starts the stream, since DraftLoader ignores it. No error consumer
        // is given, so a JSON parse failure goes to RxJava's global error handler and the listener
        // is not called.
        val disposable = Flowable.just("")
                .map(DraftLoader)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    if (isAttached) {
                        listener?.accept(it)
                    }
                })

        addDisposable(disposable)
    }

    fun saveDraft(isRecord: Boolean, images: ArrayList<ImageItem>?, tags: ArrayList<Tags>?,
                  desc: String, listener: KeyWordListener<Boolean>?) {
        // DraftSaver writes the JSON on the io thread, and the listener then receives true on the
        // main thread if the view is still attached.
        val disposable = Flowable.just("")
                .map(DraftSaver(isRecord, images, tags, desc))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    if (isAttached) {
                        listener?.accept(true)
                    }
                })

        addDisposable(disposable)
    }


}
