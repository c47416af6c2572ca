package com.talletor.ipole.ui.userinfo

import com.talletor.ipole.bean.PubPostBean
import com.talletor.ipole.listener.ResultCallback

internal class DeleteResultCallback(private val deleteClickListener: DeleteClickListener) : ResultCallback<Any?> {
    override fun callBack(code: Int, result: Any?) {
        deleteClickListener.menuListener.itemClickListener.activity.let { activity ->
            val result = result as PubPostBean?
            when (code) {
                // Only code 1 removes anything. The same menu position is removed from both lists,
                // each followed by its own adapter notification.
                1 -> {
                    activity.datas2?.removeAt(deleteClickListener.menuListener.position)
                    activity.recyListAdapter?.notifyItemRemoved(deleteClickListener.menuListener.position)
                    activity.datasShopUser?.removeAt(deleteClickListener.menuListener.position)
                    activity.recyListAdapter2?.notifyItemRemoved(deleteClickListener.menuListener.position)
                }
            }
        }
    }
}
