/*
 * Base RxJava Observer for network calls that can show a loading dialog while a request runs.
 * onSubscribe keeps the Disposable and opens the dialog, and onNext passes each value to onResult.
 * onComplete, onError and a back press on the dialog each call release, which notifies baseView,
 * closes the dialog and disposes the subscription. onError also shows a network toast chosen by
 * the exception type.
 */
package com.talletor.ipole.http

import android.content.Context
import android.view.KeyEvent

import com.talletor.ipole.R
import com.talletor.ipole.base.BaseView
import com.talletor.ipole.global.MyApplication
import com.talletor.ipole.utils.LoadingDialogManager
import com.talletor.ipole.utils.Logger
import com.talletor.ipole.utils.ToastHelper

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.HttpException

/**
 * Shared subscriber. Subclasses override onNext (or onResult), while completion, error and a back press all go
 * through release.
 */
abstract class ApiObserver<T : Any>(
    private val context: Context? = null,
    private val showLoading: Boolean = false,
    private val baseView: BaseView? = null
) : Observer<T> {
    private var loadingDialog: LoadingDialogManager? = null
    private var disposable: Disposable? = null

    override fun onSubscribe(d: Disposable) {
        disposable = d
        // The dialog needs a context to show, so a null context skips it even when showLoading is
        // true.
        if (showLoading && context != null) {
            if (loadingDialog == null) {
                loadingDialog = LoadingDialogManager()
            }
            loadingDialog!!.show(context)
            // Back key cancels the request and closes the dialog
            loadingDialog!!.setOnKeyListener { _, keyCode, _ ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    release()
                }
                // Returning false reports the key as not handled by this listener.
                false
            }
        }
    }

    override fun onNext(t: T) {
        onResult(t)
    }

    /**
     * Hook for observers that only need the answer: onNext hands every answer here.
     */
    open fun onResult(it: T) {}

    override fun onComplete() {
        release()
    }

    override fun onError(e: Throwable) {
        Logger.errorWithTag(javaClass, "onError:" + e.message)
        try {
            // ConnectException, UnknownHostException and SocketTimeoutException are all
            // IOExceptions, so they must be tested first and the IOException branch only takes the
            // rest. Every branch releases before it shows its toast.
            if (e is ConnectException || e is UnknownHostException) {
                release()
                ToastHelper.showToast(MyApplication.appContext.getString(R.string.network_not_connected))
            } else if (e is SocketTimeoutException) {
                release()
                ToastHelper.showToast(MyApplication.appContext.getString(R.string.network_connection_timeout))
            } else if (e is HttpException) {
                release()
                ToastHelper.showToast(MyApplication.appContext.getString(R.string.the_network_is_opening_a_gap))
            } else if (e is IOException) {
                release()
                ToastHelper.showToast(MyApplication.appContext.getString(R.string.the_network_is_opening_a_gap))
            } else {
                release()
                ToastHelper.showToast(MyApplication.appContext.getString(R.string.the_network_is_opening_a_gap))
            }
        } catch (exception: Exception) {
            // A failure in release or while building the toast is only printed, so onError never
            // throws back into the stream.
            exception.printStackTrace()
        }
    }

    private fun release() {
        if (baseView != null) {
            baseView.requestFinish()
        }
        // Setting the dialog to null lets a repeated release skip it, and the isDisposed check
        // avoids disposing twice. baseView.requestFinish still runs on every call.
        if (loadingDialog != null && showLoading) {
            loadingDialog!!.dismiss()
            loadingDialog = null
        }
        if (disposable != null && !disposable!!.isDisposed) {
            disposable!!.dispose()
        }
    }
}
