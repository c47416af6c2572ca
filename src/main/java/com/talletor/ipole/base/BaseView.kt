/*
 * Contract a presenter's view fulfils: context and activity access, typed results, loading,
 * toasts, finishing and re-login.
 */
package com.talletor.ipole.base

import android.app.Activity
import android.content.Context

interface BaseView {

    fun getContext0(): Context?

    fun getActivity0(): Activity?

    fun <T> backData(type: String, data: T)

    fun showLoading()

    fun hideLoading()

    fun requestFinish()

    fun reLogin()

    fun showToast(message: CharSequence)
}
