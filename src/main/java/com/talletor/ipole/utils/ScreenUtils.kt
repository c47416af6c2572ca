package com.talletor.ipole.utils

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.talletor.ipole.global.MyApplication

/**
 * Screen sizes and the installed package info, read through the application context.
 */
object ScreenUtils {

    fun getScreenWidth(): Int {
        return MyApplication.appContext.resources.displayMetrics.widthPixels
    }

    fun getScreenHeight(): Int {
        return MyApplication.appContext.resources.displayMetrics.heightPixels
    }

    /**
     * The system status bar height in pixels, or 0 when the platform does not name one.
     */
    fun getStatusBarHeight(context: Context): Int {
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }

    /**
     * This app's PackageInfo (versionCode, versionName), or null when the package manager does not
     * know it.
     */
    fun getPackageInfo(): PackageInfo? {
        val context = MyApplication.appContext
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }

    /**
     * Makes the field focusable by touch, focuses it and opens the soft keyboard for it; selection
     * follows in the caller.
     */
    fun prepareFocus(editText: EditText) {
        editText.isFocusableInTouchMode = true
        editText.requestFocus()
        val imm = editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        editText.post { imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT) }
    }
}
