/*
 * Shared base for presenters that hold a view between attachView and detachView, pass results and
 * toasts to it, and read login data from UserSession. Rx work started here goes into a lazily
 * created CompositeDisposable, which detachView clears so pending delays and timers stop with the
 * view. Delayed callbacks also check isAttached before calling their listeners. The countdown
 * field lets startCountdown begin only one three-second window at a time, and
 * runDelayedAfterCountdown schedules its delay only when a new window opens.
 */
package com.talletor.ipole.base

import android.content.Context
import android.content.Intent
import com.talletor.base.utils.NetworkUtils
import com.talletor.ipole.R
import com.talletor.ipole.api.UserSession
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.ui.shop.ShopDetailActivity
import com.talletor.ipole.ui.userinfo.UserMainActivity
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

abstract class BasePresenter<V : BaseView> {

    private var view: V? = null
    /**
     * Created on the first addDisposable; it is cleared but never replaced, so adds still work
     * after detachView.
     */
    private var disposables: CompositeDisposable? = null

    /**
     * The current reset subscription; a countdown above zero means a window is open.
     */
    private var timer: Disposable? = null
    private var countdown: Int = 0

    protected val mView: V?
        get() = view

    val userId: Int
        get() = UserSession.userId

    /**
     * Empty string when the session has no account, so callers never get null.
     */
    val token: String
        get() = UserSession.account ?: ""

    val userName: String
        get() = UserSession.cellPhone ?: ""

    val userIcon: String
        get() = UserSession.headPic ?: ""

    open fun attachView(view: V) {
        this.view = view
    }

    /**
     * Clearing here cancels pending timers and delays, so their callbacks do not reach a detached
     * view.
     */
    open fun detachView() {
        this.view = null
        clearDisposables()
    }

    open fun addDisposable(disposable: Disposable) {
        initDisposables()
        disposables?.add(disposable)
    }

    protected val isAttached: Boolean
        get() = view != null

    open fun initDisposables() {
        if (disposables == null) {
            disposables = CompositeDisposable()
        }
    }

    open fun clearDisposables() {
        // clear() disposes the pending work but keeps the composite usable for later adds. The
        // countdown's reset timer is among that work, so the countdown is reset here.
        if (disposables != null && !disposables!!.isDisposed) {
            disposables?.clear()
        }
        countdown = 0
    }

    /**
     * Drops the data without notice when no view is attached.
     */
    protected fun <T> sendToView(methodType: String, data: T) {
        view?.backData(methodType, data)
    }

    protected fun getContext(): Context? {
        return view?.getContext0()
    }

    protected fun getString2(resId: Int): String {
        return view?.getActivity0()?.getString(resId) ?: ""
    }

    /**
     * planId is sent under the "authorId" extra; nothing starts while detached.
     */
    fun toUserDetail(userId: Int, planId: Int = 0) {
        if (isAttached) {
            // The logged-in user's own page differs from other users' pages
            val intent = Intent(getContext(),
                    if (userId == this.userId)
                        UserMainActivity::class.java
                    else
                        ShopDetailActivity::class.java)

            intent.putExtra("userId", userId)
            intent.putExtra("authorId", planId)
            getContext()?.startActivity(intent)
        }
    }

    protected fun showToast(resId: Int) {
        view?.showToast(view?.getActivity0()!!.getString(resId))
    }

    protected fun showToast(text: CharSequence) {
        if (view != null && text.isNotEmpty()) {
            view?.showToast(text)
        }
    }

    /**
     * Only a code of 3 clears the session and asks for re-login; null and every other value are
     * ignored.
     */
    protected fun handleLoginExpired(code: Int?) {
        if (code == 3) {
            UserSession.clearSession()
            view?.reLogin()
        }
    }

    fun showWorkingToast() {
        showToast(getString2(R.string.we_are_working_hard))
    }

    /**
     * A userId of 0 counts as logged out; with needToLogin the view is also asked to re-login.
     */
    fun isLogin(needToLogin: Boolean = false): Boolean {
        val result = UserSession.userId != 0
        if (!result && needToLogin) {
            view?.reLogin()
        }
        return result
    }

    /**
     * Without a context the toast is skipped, but the view is still told requestFinish and false
     * is returned.
     */
    fun checkNetwork(): Boolean {
        val context = getContext()
        if (context != null) {
            if (NetworkUtils.isNetworkAvailable(context)) {
                return true
            }
            showToast(R.string.network_unavailable)
        }
        view?.requestFinish()
        return false
    }

    // Blocks repeated calls until the 3 second timer has reset the countdown
    fun startCountdown(listener: KeyWordListener<Int>?) {
        // Example: the first call sets countdown to 4 and starts the 3 s timer; a second call
        // within those 3 s sees 4 and returns; once the timer sets 0, the next call opens a new
        // window.
        if (countdown < 1) {
            countdown = 4
            if (isAttached && listener != null) {
                // The listener hears only the start of a window, never its reset.
                listener.accept(countdown)
            }
            timer = Flowable.timer(3L, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { timeout ->
                        countdown = 0
                        timer?.dispose()
                    }
            addDisposable(timer!!)
        }
    }

    /**
     * After time milliseconds the listener gets true on the main thread, but only if the view is
     * still attached.
     */
    fun runDelayed(time: Long, listener: KeyWordListener<Boolean>?) {
        val disposable = Flowable.just("")
                .delay(time, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    if (isAttached)
                        listener?.accept(true)
                }
        addDisposable(disposable)
    }

    /**
     * The delay is started from inside the countdown listener, so a call during an open window, or
     * while detached, schedules nothing.
     */
    fun runDelayedAfterCountdown(time: Long, listener: KeyWordListener<Boolean>?) {
        startCountdown(object : KeyWordListener<Int> {
            override fun accept(countdown: Int) {
                val disposable = Flowable.just("")
                        .delay(time, TimeUnit.MILLISECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            if (isAttached) {
                                listener?.accept(true)
                            }
                        }
                addDisposable(disposable)
            }
        })
    }
}
