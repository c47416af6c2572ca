/*
 * Dispatches child-view clicks in the post list of ShopDetailActivity. Each click first stores the
 * tapped datas2 entry as activity.item, which the callbacks and menu listener created here later
 * read and update. The comment button opens CommentPostActivity. The three check boxes go to the
 * presenter with a callback that holds the box and the row position, and the share area opens an
 * owner or visitor menu.
 */
package com.talletor.ipole.ui.shop

import android.content.Intent
import android.view.View
import android.widget.CheckBox
import com.talletor.ipole.R
import com.talletor.ipole.base.BaseRecyAdapter
import com.talletor.ipole.ui.post.CommentPostActivity

class ItemClickListener(val activity: ShopDetailActivity) : BaseRecyAdapter.OnItemChildClickListener {

    override fun onItemChildClick(view: View, position: Int) {
        // This is set before the switch because every branch, and the listeners it creates, read
        // activity.item.
        activity.item = activity.datas2?.get(position)
        when (view.id) {
            R.id.cbDiscuss -> {
                val postId = activity.item?.postId?:0
                val intent = Intent(activity.getActivity0(), CommentPostActivity::class.java)
                intent.putExtra("postId", postId)
                activity.startActivity(intent)
            }
            R.id.cbLike -> {
                val view2 = view as CheckBox
                val likeTag = view2.isChecked
                val postId = activity.item?.postId?:0
                activity.mPresenter?.sendCode(postId,likeTag, LikeCheckCallback(likeTag, view))
            }
            R.id.cbThumbsUp -> {
                val view3= view as CheckBox
                val unLikedTag = view3.isChecked
                // A missing postId ends the click here, whereas cbLike falls back to 0.
                val postId = activity.item?.postId?:return
                activity.mPresenter?.likeTarget(postId,unLikedTag, LikeResultCallback(this, unLikedTag, position, view))

            }
            R.id.cbThumbsDown -> {
                val  view4= view as CheckBox
                val  unLikeTag = view4.isChecked
                val postId = activity.item?.postId?:return
                activity.mPresenter?.cancelLike(postId,unLikeTag, UnlikeResultCallback(this, unLikeTag, position, view))

            }
            //菜单
            R.id.llShare -> {
                val items = arrayListOf<String>()
                val userId = activity.userId
                val userIdx= activity.mPresenter?.userId
                // When the shown user's id equals the presenter's userId, the menu holds edit and
                // delete at positions 0 and 1; otherwise it holds only feedback at 0.
                if (userId == userIdx) {
                    items.add(activity.getString(R.string.edit_post))
                    items.add(activity.getString(R.string.delete_post))
                } else {
                    items.add(activity.getString(R.string.feedback))
                }
                activity.showDialog( ItemMenuListener(this, position),items)
            }
        }
    }
}
