/*
 * A dialog button listener that only dismisses the dialog it was clicked in.
 */
package com.talletor.ipole.utils

import android.content.DialogInterface

internal object DialogDismissListener : DialogInterface.OnClickListener {
    @Override
    override fun onClick(p0: DialogInterface?, p1: Int) {
        p0!!.dismiss()
    }
}
