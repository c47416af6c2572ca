package com.talletor.ipole.ui.userinfo

import android.view.View

internal class DeleteClickListener(val menuListener: MenuItemListener) : View.OnClickListener {
    override fun onClick(v: View?) {
        menuListener.itemClickListener.activity.apply {
            // a goods entry is deleted by its goods id, a plain post by its post id
            val id = item?.goodsId.takeIf { (it ?: 0) > 0 } ?: item?.postId
            // With neither id present, 0 is sent.
            mPresenter?.publishPost(id ?: 0, DeleteResultCallback(this@DeleteClickListener))
        }
    }
}
