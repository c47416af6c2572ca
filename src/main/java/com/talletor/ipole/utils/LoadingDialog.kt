/*
 * AlertDialog that shows a caller-supplied layout resource as its entire content, set when the
 * dialog is first created; the second constructor also passes a theme to AlertDialog.
 */
package com.talletor.ipole.utils

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle

class LoadingDialog : AlertDialog {
    private val layoutResId: Int

    constructor(context: Context, layoutResId: Int) : super(context) {
        this.layoutResId = layoutResId
    }


    constructor(context: Context, theme: Int, layoutResId: Int) : super(context, theme) {
        this.layoutResId = layoutResId
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(layoutResId)
    }
}
