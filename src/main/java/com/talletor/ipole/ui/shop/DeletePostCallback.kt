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
                // One position indexes both datas2 and datasShopUser, so both lists lose that
                // entry and each adapter is told.
                activity.datas2?.removeAt(position)
                activity.recyListAdapter?.notifyItemRemoved(position)
                activity.datasShopUser?.removeAt(position)
                activity.recyShopAdapter?.notifyItemRemoved(position)
                // Subscribers get a refreshPost event with id -1 so other lists can reload.
                EventBus.getDefault().post(EventRefresh(-1, "refreshPost", "删除贴子"))
            }
        }

    }
}
