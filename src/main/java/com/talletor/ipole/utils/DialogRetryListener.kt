/*
 * A dialog button listener that dismisses its dialog and restarts the update download with a
 * cancelable, non-forced progress dialog.
 */
package com.talletor.ipole.utils

import android.content.DialogInterface

internal class DialogRetryListener(private val appUpdater: com.talletor.ipole.utils.AppUpdater) : DialogInterface.OnClickListener {
    @Override
    override fun onClick(p0: DialogInterface?, p1: Int) {
        p0!!.dismiss()
        appUpdater.showUpdateDialog(false)

    }
}
