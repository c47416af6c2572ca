package com.talletor.ipole.ui.shop

import com.talletor.ipole.bean.EventRefresh
import com.talletor.ipole.bean.PubPostBean
import com.talletor.ipole.listener.ResultCallback
import org.greenrobot.eventbus.EventBus

class DeletePostCallback(private val click: DeletePostClickListener) : ResultCallback<PubPostBean>{

    override fun callBack(resultCode: Int, data: PubPostBean?) {
        onDeleteResult(resultCode,data)
    }

    private fun onDeleteResult(resultCode: Int, data: PubPostBean?) {
        when (resultCode) {
            1 -> {
                val activity= click.menu.itemClick.activity
                val position= click.menu.position
                // position indexes datas2; the grid list is filled separately, so the same post is
                // looked up there by its postId, and each adapter is told.
                val removed = activity.datas2?.removeAt(position)
                activity.recyListAdapter?.notifyItemRemoved(position)
                val gridIndex = activity.datasShopUser?.indexOfFirst { it.postId == removed?.postId } ?: -1
                if (gridIndex >= 0) {
                    activity.datasShopUser?.removeAt(gridIndex)
                    activity.recyShopAdapter?.notifyItemRemoved(gridIndex)
                }
                // Subscribers get a refreshPost event with id -1 so other lists can reload.
                EventBus.getDefault().post(EventRefresh(-1, "refreshPost", "删除贴子"))
            }
        }

    }
}
