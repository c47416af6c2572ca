/*
 * Applies a dislike toggle result to the current item, or reverts the checkbox when the request
 * fails.
 */
package com.talletor.ipole.ui.userinfo

import android.widget.CheckBox
import com.talletor.ipole.bean.LikeBean
import com.talletor.ipole.listener.ResultCallback

internal class UnLikeCallback(
    private val itemClickListener: ItemClickListener,
    private val checked: Boolean,
    private val position: Int,
    private val checkBox: CheckBox,
) : ResultCallback<Any?> {
    override fun callBack(code: Int, result: Any?) {
        itemClickListener.activity.let { activity ->
            val result = result as LikeBean?
            when (code) {
                1 -> {
                    // Disliking clears an active like, and both counts come from the response,
                    // becoming null when it has none.
                    activity.item?.unLiked = checked
                    activity.item?.likeCount = result?.likeCount
                    activity.item?.unLikeCount = result?.unLikeCount
                    if (activity.item?.liked == true) activity.item?.liked = false
                    // Notifies the same row with payload 1, as LikeCallback does.
                    activity.recyListAdapter?.notifyItemChanged(position, 1)
                }
                else -> checkBox.isChecked = !checked
            }
        }
    }
}
