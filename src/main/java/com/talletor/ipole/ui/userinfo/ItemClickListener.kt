/*
 * Handles taps on child views of a post row. Each tap first stores the datas2 entry at that
 * position in activity.item, which the callbacks and menu listeners read later. Like, dislike and
 * follow send the checkbox state to the presenter with a callback that reverts it on failure.
 * Comment opens CommentPostActivity, and share opens a menu whose choices depend on userId.
 */
package com.talletor.ipole.ui.userinfo

import android.content.Intent
import android.view.View
import android.widget.CheckBox
import com.talletor.ipole.R
import com.talletor.ipole.base.BaseRecyAdapter
import com.talletor.ipole.ui.post.CommentPostActivity

internal class ItemClickListener(val activity: UserMainActivity) :
    BaseRecyAdapter.OnItemChildClickListener {
    override fun onItemChildClick(v: View, position: Int) {
        activity.item = activity.datas2?.get(position)
        when (v.id) {
            R.id.cbThumbsUp -> // 点赞
            {
                val checked = (v as CheckBox).isChecked
                activity.item?.postId?.let { postId ->
                    activity.mPresenter?.toggleLike(postId, checked, LikeCallback(this, checked, position, v))
                }
            }
            R.id.cbThumbsDown -> // 踩
            {
                val checked = (v as CheckBox).isChecked
                activity.item?.postId?.let { postId ->
                    activity.mPresenter?.toggleCollect(postId, checked, UnLikeCallback(this, checked, position, v))
                }
            }
            R.id.cbLike -> // 关注
            {
                val checked = (v as CheckBox).isChecked
                // A missing postId sends 0 here, whereas like and dislike skip the request.
                activity.mPresenter?.toggleFollow(activity.item?.postId ?: 0, checked, CheckedStateCallback(checked, v))
            }
            R.id.cbDiscuss -> // 评论
            {
                val intent = Intent(activity.getActivity0(), CommentPostActivity::class.java)
                intent.putExtra("postId", activity.item?.postId ?: 0)
                activity.startActivity(intent)
            }
            R.id.llShare -> activity.apply {
                val list = ArrayList<String>()
                // When userId matches the presenter's userId the menu offers edit and delete, and
                // otherwise only feedback. MenuItemListener repeats this check to read index 0.
                if (userId == mPresenter?.userId) {
                    list.add(getString(R.string.edit_post))
                    list.add(getString(R.string.delete_post))
                } else {
                    list.add(getString(R.string.feedback))
                }
                showDialog(MenuItemListener(this@ItemClickListener, position), list)
            }
        }
    }
}
