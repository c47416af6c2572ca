/*
 * Runs the background work behind a feedback and settings screen: clearing the image disk cache,
 * logging the session out, and submitting feedback with optional pictures. A submission flows
 * through submitFeedback, which validates the input and then compresses any pictures with Luban on
 * an IO thread. It uploads them through ForumApi.uploadPics and passes the returned string to
 * postFeedback, which sends the request and forwards the response to the view under the caller's
 * method_type. Each Rx chain is registered with addDisposable, and its results are observed on the
 * main thread.
 */
package com.talletor.ipole.presenter

import com.talletor.ipole.R
import com.talletor.ipole.api.ForumApi
import com.talletor.ipole.api.UserSession
import com.talletor.ipole.base.BasePresenter
import com.talletor.ipole.base.BaseView
import com.talletor.ipole.bean.BaseData
import com.talletor.ipole.bean.DataBody
import com.talletor.ipole.http.ApiManager
import com.talletor.ipole.http.ApiObserver
import com.talletor.ipole.http.RxRequest
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.listener.ResultCallback
import com.talletor.ipole.utils.GlideUtils
import com.talletor.ipole.widget.picker.bean.ImageItem
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.io.File
import top.zibin.luban.Luban

/**
 * 意见反馈
 */
class FeedbackPresenter : BasePresenter<BaseView>() {

    //清除缓存
    fun clearCache(singleListener: KeyWordListener<Int>) {
        // Flowable.just("") only supplies one emission to drive the map, so the disk-cache clear
        // runs once on an IO thread. The listener then receives 1 on the main thread, but only
        // while a view is still attached.
        val observable = Flowable.just("")
            .map(object : Function<String, Unit> {
                override fun apply(value: String) {
                    GlideUtils.clearDiskCache2()
                }

            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<Unit> {
                override fun accept(s: Unit) {
                    if (isAttached) {
                        singleListener.accept(1)
                    }
                }
            })
        addDisposable(observable)
    }

    //退出
    fun runMethod(method_type: String) {
        // Logout runs on a new thread, and afterwards method_type is sent to the view with an
        // empty payload; there is no isAttached check on this path.
        val observable = Flowable.just("")
            .map(object : Function<String, Unit> {
                override fun apply(value: String) {
                    UserSession.logout()
                }

            })
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<Unit> {
                override fun accept(s: Unit) {
                    sendToView(method_type, "")
                }
            })
        addDisposable(observable)
    }

    //提交意见
    fun submitFeedback(method_type: String, beans: ArrayList<ImageItem>?, content: String?, type: String?) {

        // The checks run in a fixed order: a missing type is reported before missing content, and
        // the network is checked only after both pass. For example, when both are empty, only
        // feedback_info is shown.
        if (type.isNullOrEmpty()) {
            showToast(R.string.feedback_info)
            return
        }
        if (content.isNullOrEmpty()) {
            showToast(R.string.feedback_info1)
            return
        }
        if (!checkNetwork()) {
            return
        }
        // With no pictures, the feedback is posted at once with an empty headPic. The content!!
        // and type!! assertions hold because the checks above return on null or empty values.
        if (beans.isNullOrEmpty()) {
            postFeedback(method_type, content!!, "", type!!)
        } else {
            // showLoading is matched by hideLoading in both the success consumer and the error
            // consumer, so the indicator is cleared on either outcome.
            mView?.showLoading()
            val observable = Flowable.just(beans)
                .map(object : Function<ArrayList<ImageItem>, List<File>?> {
                    override fun apply(value: ArrayList<ImageItem>): List<File>? {
                        // A compression failure is caught here and comes back as the original,
                        // uncompressed files rather than as a thrown exception.
                        return try {
                            // This local list shadows the beans parameter and holds only the image
                            // paths as strings, which is the form passed to Luban.
                            val beans = ArrayList<String>()
                            value.forEach {
                                beans.add(it.path)
                            }
                            // Luban's get() compresses synchronously, which is why this map is
                            // placed on Schedulers.io() rather than the main thread.
                            Luban.with(getContext()).load(beans.toList()).get()
                        } catch (e: Exception) {
                            value.map { File(it.path) }
                        }
                    }

                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<List<File>?> {
                    override fun accept(files: List<File>?) {
                        mView?.hideLoading()
                        // A null file list ends the flow silently: nothing is uploaded or posted,
                        // and the loader has already been hidden.
                        if (files != null) {
                            ForumApi.uploadPics(
                                getContext(),
                                files,
                                object : ResultCallback<String> {
                                    override fun callBack(state: Int, obj: String?) {
                                        // Every upload state goes to handleLoginExpired, but only
                                        // state 1 continues. The uploaded result string becomes
                                        // headPic, or "" when it is null.
                                        handleLoginExpired(state)
                                        if (state == 1) {
                                            postFeedback(method_type, content!!, obj as String? ?: "", type!!)
                                        }

                                    }
                                })
                        }
                    }
                }, object : Consumer<Throwable> {
                    // A failure in compression or the chain only hides the loader; no message is
                    // shown and nothing is posted.
                    override fun accept(t: Throwable) {
                        mView?.hideLoading()
                    }
                })
            addDisposable(observable)
        }

    }

    //提交意见
    fun postFeedback(method_type: String, content: String, headPics: String, type: String) {
        // The network is checked again here because postFeedback is reached both directly and
        // after an upload finishes.
        if (!checkNetwork()) {
            return
        }
        // The body carries headPic, content, type and the presenter's userId as id.
        val dataBody = DataBody().add("headPic", headPics).add("content", content).add("type", type)
            .add("id", userId)
        val observable = ApiManager.instance.api.submitFeedback(dataBody)
        RxRequest<Any>().execute(observable, object : ApiObserver<Any>() {
            override fun onNext(response: Any) {
                // The cast checks only the BaseData class, so a response of any other type would
                // throw a ClassCastException inside onNext.
                response as BaseData<Any>
                handleResult(response)
            }

            private fun handleResult(response: BaseData<Any>) {
                // Status 1 counts as success: a toast is shown and the whole response goes to the
                // view. Any other status shows the server's msg, or an empty string when msg is
                // null.
                if (response.status == 1) {
                    showToast(R.string.submitted_successfully)
                    sendToView(method_type, response)
                } else {
                    showToast(response.msg ?: "")
                }
            }
        })
    }


}
