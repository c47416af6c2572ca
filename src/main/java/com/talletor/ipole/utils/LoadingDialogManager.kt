/*
 * Keeps at most one LoadingDialog in mDialog. show builds and displays a fresh one after
 * dismissing any that is still visible, dismiss hides it and drops the reference, and isShowing
 * reports its state. setOnKeyListener reaches only the current dialog, so it must be called after
 * show.
 */
package com.talletor.ipole.utils

import android.content.Context
import android.content.DialogInterface
import com.talletor.ipole.R

class LoadingDialogManager {
    private var mDialog: LoadingDialog? = null
    fun show(context: Context) {
        if (mDialog != null) {
            if (mDialog!!.isShowing()) {
                try {
                    mDialog?.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    mDialog = null
                }
            }
        }
        // A new dialog is created on every call, so a key listener set on an earlier dialog does
        // not carry over to this one.
        mDialog = LoadingDialog(context, R.style.AlertDialogStyle, R.layout.view_tips_loading)
        mDialog?.setCanceledOnTouchOutside(false)

        try {
            mDialog?.show()
        } catch (e: Exception) {
        }

    }

    fun dismiss() {
        try {
            if (isShowing) {
                mDialog?.dismiss()
            }
            mDialog = null
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    fun setOnKeyListener(onKeyListener: DialogInterface.OnKeyListener) {
        if (mDialog != null) {
            mDialog?.setOnKeyListener(onKeyListener)
        }
    }

     val isShowing: Boolean
        get() = if (mDialog != null && mDialog!!.isShowing()) {
            true
        } else false
}
