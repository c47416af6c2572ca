/*
 * Loads HomeView data: the user header, posts ten per page and unread counts. It also passes
 * report and like requests through to caller callbacks and checks for an app update. For the user
 * and list calls, ApiObserver is given the context, the showLoading flag and the view, while
 * ForumApi calls use ResultCallback. For updates, checkUpdate feeds showUpdateDialog, which
 * compares versions and keeps an AppUpdater in updater; installUpdate later uses it.
 */
package com.talletor.ipole.presenter

import android.content.pm.PackageInfo
import com.talletor.ipole.api.AppPreferences
import com.talletor.ipole.api.ForumApi
import com.talletor.ipole.base.BasePresenter
import com.talletor.ipole.bean.BaseData
import com.talletor.ipole.bean.BaseListData
import com.talletor.ipole.bean.HomeBean
import com.talletor.ipole.bean.HomeUserBean
import com.talletor.ipole.bean.LikeBean
import com.talletor.ipole.bean.UnReadBean
import com.talletor.ipole.bean.UploadInfo
import com.talletor.ipole.http.ApiManager
import com.talletor.ipole.http.ApiObserver
import com.talletor.ipole.http.RxRequest
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.listener.ResultCallback
import com.talletor.ipole.ui.main.home.HomeView
import com.talletor.ipole.utils.AppUpdater

class MainPresenter : BasePresenter<HomeView>() {

    /**获取用户信息*/
    fun loadUserHome(showLoading: Boolean) {
        if (!checkNetwork()) return

        RxRequest<BaseData<HomeUserBean>>().execute(ApiManager.instance.api.getUserHome(), object :
            ApiObserver<BaseData<HomeUserBean>>(getContext(), showLoading, mView) {
            override fun onNext(o: BaseData<HomeUserBean>) {
                super.onNext(o)

                // The status goes to handleLoginExpired first, and the view then receives the data
                // whatever the status, null data included.
                handleLoginExpired(o.status)
                mView?.userHome(o.data, showLoading)
            }

            override fun onError(e: Throwable) {
                super.onError(e)
                // On failure the view still gets userHome, with null data and the same showLoading
                // flag.
                mView?.userHome(null, showLoading)
            }
        })
    }

    /**分页获取内容*/
    fun loadHomeList(page: Int, showLoading: Boolean) {
        if (!checkNetwork()) return

        // Page size is fixed at 10; page is passed on as given.
        RxRequest<BaseListData<HomeBean>>().execute(ApiManager.instance.api.getHomePosts(page, 10), object :
            ApiObserver<BaseListData<HomeBean>>(getContext(), showLoading, mView) {
            override fun onNext(o: BaseListData<HomeBean>) {
                super.onNext(o)

                handleLoginExpired(o.status)
                // Posts reach the view only on status 1 while the presenter is still attached;
                // other statuses and errors give the view no list call.
                if (o.status == 1 && isAttached) {
                    mView?.homeProd(o.data)
                }
            }

            override fun onError(e: Throwable) {
                super.onError(e)
            }
        })
    }

    /**获取未读消息统计*/
    fun subscribeUnread(method_type: String) {
        if (!checkNetwork()) return

        ForumApi.getUnreadCount(object : ResultCallback<UnReadBean> {
            override fun callBack(code: Int, o: UnReadBean?) {
                // Any code other than 1 sends an empty UnReadBean instead of the response, so
                // every reply produces a value for method_type.
                if (code == 1) {
                    sendToView(method_type, o)
                } else {
                    sendToView(method_type, UnReadBean())
                }
            }
        })
    }

    /**通用的获取数据的请求*/
    fun requestTargetData(
        code: Int,
        targetType: String,
        z: Boolean,
        singleListener: ResultCallback<String>
    ) {
        if (!checkNetwork()) return

        ForumApi.reportContent(mView?.getContext0(), code, targetType, z, object : ResultCallback<String> {
            override fun callBack(code: Int, o: String?) {
                handleLoginExpired(code)
                // The caller's listener is skipped once the presenter is detached, but
                // handleLoginExpired still runs for every code.
                if (isAttached) {
                    singleListener.callBack(code, o)
                }
            }
        })
    }

    /**检查更新*/
    fun checkUpdate(method_type: String) {
        if (!checkNetwork()) return

        RxRequest<BaseData<UploadInfo>>().execute(
            ApiManager.instance.api.checkVersion(), object : ApiObserver<BaseData<UploadInfo>>() {
                override fun onNext(o: BaseData<UploadInfo>) {
                    // Only status 1 leads to a version check. A missing data object gives version
                    // code 0, which is never higher than an installed code of 0 or more, so no
                    // dialog shows.
                    if (o.status == 1) {
                        val data = o.data
                        showUpdateDialog(method_type, data?.versionCode ?: 0, data?.versionName, data?.url)
                    }
                }

                // Errors are swallowed here, with no view call or toast.
                override fun onError(e: Throwable) {
                }
            }
        )
    }

    private var updater: AppUpdater? = null

    private fun showUpdateDialog(methodType: String?, versionCode: Int, versionName: String?, url: String?) {
        // A null or empty url falls back to a fixed download address.
        val url2 = if (url.isNullOrEmpty()) {
            "https://updates.example/hp-mobile/static/app-release.apk"
        } else {
            url
        }
        AppPreferences.getPackageInfoAsync(
            object : KeyWordListener<PackageInfo> {
                override fun accept(data: PackageInfo) {
                    try {
                        val installedCode = data.versionCode
                        // The dialog shows only when the server code is strictly higher than the
                        // installed one. For example, 12 vs 12 shows nothing and 13 vs 12 shows
                        // it. A refresh or tab show while an update was already offered shows
                        // no second dialog and download.
                        if (versionCode > installedCode && updater == null) {
                            // getContext() is asserted non-null. An exception from that or from
                            // the updater is caught below and only printed, leaving updater null
                            // when construction fails.
                            updater = AppUpdater(getContext()!!, versionName ?: "", url2)
                            updater?.showUpdateDialog(true)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        )
    }

    /**
     * Does nothing while the view has no context or before showUpdateDialog has created an
     * updater.
     */
    fun installUpdate() {
        if (mView?.getContext0() != null) {
            if (null != updater) {
                updater?.installApk(getContext()!!)
            }
        }
    }

    /**同步收藏喜欢的状态*/
    fun loadLikeStatus(
        code: Int,
        z: Boolean,
        codeDataListener: ResultCallback<LikeBean>
    ) {
        if (!checkNetwork()) return

        // As with requestTargetData, the listener runs only while the presenter is attached.
        ForumApi.likeComment(mView?.getContext0(), code, z, object : ResultCallback<LikeBean> {
            override fun callBack(code: Int, o: LikeBean?) {
                handleLoginExpired(code)
                if (isAttached) {
                    codeDataListener.callBack(code, o)
                }
            }
        })
    }
}
