/*
 * Applies the thumbs-up result to activity.item. On 1 it stores liked and the returned counts,
 * clears unLiked so both flags are never set together, and refreshes the row with payload 1.
 * Otherwise the box is flipped back.
 */
package com.talletor.ipole.ui.shop

import android.widget.CheckBox
import com.talletor.ipole.bean.LikeBean
import com.talletor.ipole.listener.ResultCallback

class LikeResultCallback(private val itemClick: ItemClickListener, private val checked: Boolean,
                         private val position: Int, private val box: CheckBox) :
    ResultCallback<LikeBean> {

    override fun callBack(resultCode: Int, data: LikeBean?) {
        onLikeResult(resultCode, data)
    }

    private fun onLikeResult(resultCode: Int, data: LikeBean?) {
        when (resultCode) {
            1 -> {
                itemClick.activity.item?.liked = checked
                // Null data sets both counts to null.
                itemClick.activity.item?.likeCount = data?.likeCount
                itemClick.activity.item?.unLikeCount = data?.unLikeCount
                if(itemClick.activity.item?.unLiked == true)itemClick.activity.item?.unLiked = false
                itemClick.activity.recyListAdapter?.notifyItemChanged(position, 1)
            }
            else -> {
                box.isChecked = !checked

            }
        }
    }
}
