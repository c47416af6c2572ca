/*
 * Applies a like toggle result to the current item, or reverts the checkbox when the request
 * fails.
 */
package com.talletor.ipole.ui.userinfo

import android.widget.CheckBox
import com.talletor.ipole.bean.LikeBean
import com.talletor.ipole.listener.ResultCallback

internal class LikeCallback(
    private val itemClickListener: ItemClickListener,
    private val checked: Boolean,
    private val position: Int,
    private val checkBox: CheckBox,
) : ResultCallback<Any?> {
    override fun callBack(code: Int, result: Any?) {
        itemClickListener.activity.let { activity ->
            val result1 = result as LikeBean?
            when (code) {
                1 -> {
                    // Liking clears an active dislike, and both counts are taken from the
                    // response, becoming null when the result is null.
                    activity.item?.liked = checked
                    activity.item?.likeCount = result1?.likeCount
                    activity.item?.unLikeCount = result1?.unLikeCount
                    if (activity.item?.unLiked == true) activity.item?.unLiked = false
                    // position is the index of the tapped row in datas2.
                    activity.recyListAdapter?.notifyItemChanged(position, 1)
                }
                else -> checkBox.isChecked = !checked
            }
        }
    }
}
