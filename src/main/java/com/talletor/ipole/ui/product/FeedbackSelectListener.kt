/*
 * Receives the choice made in the report dialog that a comment's report button opens; the pick
 * callback takes no action.
 */
package com.talletor.ipole.ui.product

import android.view.View
import android.widget.AdapterView

import com.talletor.ipole.utils.SelectDialog

/**
 * 举报弹出框选择事件监听
 */
class FeedbackSelectListener : SelectDialog.ItemSelectListener {
    override fun onItemPicked(parent: AdapterView<*>, view: View, position: Int, l: Long) {

    }
}
