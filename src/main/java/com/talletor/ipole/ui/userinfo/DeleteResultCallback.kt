package com.talletor.ipole.ui.userinfo

import com.talletor.ipole.bean.PubPostBean
import com.talletor.ipole.listener.ResultCallback

internal class DeleteResultCallback(private val deleteClickListener: DeleteClickListener) : ResultCallback<Any?> {
    override fun callBack(code: Int, result: Any?) {
        deleteClickListener.menuListener.itemClickListener.activity.let { activity ->
            val result = result as PubPostBean?
            when (code) {
                // Only code 1 removes anything. The menu position indexes datas2; the grid list is
                // filled separately, so the same post is looked up there by its postId. Each removal
                // is followed by its own adapter notification.
                1 -> {
                    val removed = activity.datas2?.removeAt(deleteClickListener.menuListener.position)
                    activity.recyListAdapter?.notifyItemRemoved(deleteClickListener.menuListener.position)
                    val gridIndex = activity.datasShopUser?.indexOfFirst { it.postId == removed?.postId } ?: -1
                    if (gridIndex >= 0) {
                        activity.datasShopUser?.removeAt(gridIndex)
                        activity.recyShopAdapter?.notifyItemRemoved(gridIndex)
                    }
                }
            }
        }
    }
}
