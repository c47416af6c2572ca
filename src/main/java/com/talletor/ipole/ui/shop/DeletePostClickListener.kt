/*
 * On delete confirmation, sends the selected item's goodsId when positive, otherwise its postId,
 * to the presenter with a DeletePostCallback.
 */
package com.talletor.ipole.ui.shop

import android.view.View

class DeletePostClickListener(val menu: ItemMenuListener) : View.OnClickListener {

    override fun onClick(v: View?) {
        val bean = menu.itemClick.activity.item
        val i = if ((bean?.goodsId ?: 0) > 0) {
            bean?.goodsId?:0
        } else {
            bean?.postId?:0
        }
        menu.itemClick.activity.mPresenter?.publishPost( i, DeletePostCallback(this))
    }

}
