/*
 * Serves unread status, the activity list and several stored UserSession flags to a BaseView.
 * Network results come through ForumApi callbacks. Flag reads go through a Flowable.just trigger
 * mapped on the computation scheduler, with results observed on the main thread. Every listener
 * call is skipped while the view is detached, except in loadUnreadStatus, which calls sendToView
 * directly. AppConfig.maxCount is shared state written by loadActivityList.
 */
package com.talletor.ipole.presenter

import com.talletor.ipole.api.ForumApi
import com.talletor.ipole.api.UserSession
import com.talletor.ipole.base.BasePresenter
import com.talletor.ipole.base.BaseView
import com.talletor.ipole.bean.ShowActivityBean
import com.talletor.ipole.bean.UnReadBean
import com.talletor.ipole.global.AppConfig
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.listener.ResultCallback
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

/**
 * Presenter for unread messages, the activity list and stored user flags.
 */
class NotificationPresenter :
        BasePresenter<BaseView>() {

    /**
     * Reports to the view whether there are new messages.
     */
    fun loadUnreadStatus(method_type: String) {
        // Without a network, the method returns and nothing is sent to the view.
        if (!checkNetwork()) return
        ForumApi.getUnreadCount(
                object : ResultCallback<Any> {
                    override fun callBack(code: Int, data: Any?) {
                        handleUnread(code, data as UnReadBean?)
                    }

                    private fun handleUnread(code: Int, unReadBean: UnReadBean?) {
                        // A null bean or a null newMsg both count as no unread messages, so the
                        // view always receives a Boolean.
                        val hasUnread = unReadBean?.newMsg ?: false
                        sendToView(method_type, hasUnread)
                    }
                })
    }

    /**
     * Loads the activity list, stores the status of the first activity
     * and passes it on with that activity.
     */
    fun loadActivityList(codeDataListener: ResultCallback<ShowActivityBean>) {
        if (!checkNetwork()) return
        ForumApi.getActivityList(object : ResultCallback<Any> {
            override fun callBack(code: Int, data: Any?) {
                val activityBeans = data as List<ShowActivityBean>?
                handleActivities(code, activityBeans)
            }

            private fun handleActivities(code: Int, activityBeans: List<ShowActivityBean>?) {
                // The status counts only when the first activity has id 1
                val max = if (code == 1 && !(activityBeans == null || activityBeans.isEmpty())) {
                    val id = activityBeans[0].id
                    if (id != null && id == 1) {
                        val status = activityBeans[0].status
                        status ?: 0
                    } else {
                        0
                    }
                } else {
                    0
                }

                // maxCount is written before the attach check, so it is stored even when no view
                // is attached.
                AppConfig.maxCount = max
                if (!isAttached) return
                // The callback code is the computed max, not the server code; an empty or null
                // list passes null as the activity.
                if (activityBeans == null || activityBeans.isEmpty()) {
                    codeDataListener.callBack(max, null)
                } else {
                    codeDataListener.callBack(max, activityBeans[0])
                }
            }
        })
    }

    /**
     * Passes the stored flag to [listener] only when it is true.
     */
    fun checkLogin(listener: KeyWordListener<Boolean>?) {
        addDisposable(Flowable.just("")
                        .map(IsLoggedInFunction)
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe{
                            if (!isAttached) return@subscribe
                            val loggedIn = it as Boolean
                            // A false flag is never reported, so the listener hears only a true
                            // value.
                            if (loggedIn) {
                                listener?.accept(loggedIn)
                            }
                        })
    }

    /**
     * Passes the stored flag to [listener].
     */
    fun checkTokenValid(listener: KeyWordListener<Boolean>?) {
        addDisposable(Flowable.just("")
                        .map(IsTokenValidFunction)
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe{
                            if (!isAttached) return@subscribe
                            listener?.accept(it as Boolean)
                        })
    }

    /**
     * Tells [listener] whether the user icon is empty or the default image.
     */
    fun checkDefaultAvatar(listener: KeyWordListener<Boolean>?) {
        addDisposable(Flowable.just("")
                            .map { userIcon.isEmpty() || userIcon.contains("1552533002018992_130_130.png") }
                            .subscribeOn(Schedulers.computation())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe{
                                if (!isAttached) return@subscribe
                                listener?.accept(it as Boolean)
                            })
    }

    /**
     * Resets the stored flag in the background.
     */
    fun resetNewFlag() {
        // Stores false through SetNewFlagFunction; it has no observeOn and no callback, so nothing
        // is reported when it finishes.
        addDisposable(Flowable.just(false)
                    .map(SetNewFlagFunction)
                    .subscribeOn(Schedulers.computation())
                    .subscribe())
    }

    object IsTokenValidFunction :
            Function<Any, Any> {

        override fun apply(data: Any): Any {
            return isTokenValid(data as String)
        }

        private fun isTokenValid(s: String): Boolean {
            // Returns UserSession.firstInstall2; the string input is ignored.
            return UserSession.firstInstall2
        }

    }

    object IsLoggedInFunction :
            Function<Any, Any> {

        override fun apply(data: Any): Any {
            return isLoggedIn(data as String)
        }

        private fun isLoggedIn(s: String): Boolean {
            // Returns UserSession.firstInstall; the string input is ignored.
            return UserSession.firstInstall
        }

    }

    object SetNewFlagFunction :
            Function<Any, Any> {

        override fun apply(data: Any): Any {
            saveNewFlag(data as Boolean)
            // Returns Unit because RxJava 2 rejects null values from map.
            return Unit
        }

        private fun saveNewFlag(value: Boolean) {
            UserSession.firstInstall = value
        }

    }


}
