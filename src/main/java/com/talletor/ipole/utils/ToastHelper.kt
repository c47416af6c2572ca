/*
 * Shows toasts with custom layouts, inflated from the application context. showToast keeps its
 * latest toast in a shared field and cancels it before showing a new one, so quick repeated calls
 * replace each other instead of queueing. showMoreToast creates an independent toast every time
 * and places it at the bottom.
 */
package com.talletor.ipole.utils

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.talletor.ipole.R
import com.talletor.ipole.global.MyApplication

object ToastHelper {
    private var toast: Toast? = null

    fun showToast(text: CharSequence) {
        if (toast != null) {
            toast!!.cancel()
            toast = null
        }
        val toastRoot = LayoutInflater.from(MyApplication.appContext).inflate(R.layout.toast_show, null)
        (toastRoot.findViewById<View>(R.id.toast_des) as TextView).text = text
        toast = Toast(MyApplication.appContext)
        // The offsets move the toast 12 to the side and 20 down from the centre.
        toast!!.setGravity(Gravity.CENTER, 12, 20)
        toast!!.duration = Toast.LENGTH_SHORT
        toast!!.view = toastRoot
        toast!!.show()
    }

    fun showMoreToast(tvString: String) {
        // If the application context is null, nothing is shown.
        val context: Context = MyApplication.appContext ?: return
        val toastRoot: View = LayoutInflater.from(context).inflate(R.layout.toast_more, null)
        (toastRoot.findViewById<View>(R.id.toast_des1) as TextView).text = tvString
        val oneToast = Toast(context)
        oneToast.setGravity(Gravity.BOTTOM, 0, 20)
        oneToast.duration = Toast.LENGTH_SHORT
        oneToast.view = toastRoot
        // The fullscreen layout flag lets the toast view lay out as if the status bar were absent.
        oneToast.view?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        oneToast.show()
    }
}
