/*
 * Acts on the choice made in a post row's menu, with position holding the row. For the owner,
 * index 0 opens PubPostActivity in update mode with the post's id, pictures, description and tags.
 * For the owner, index 1 asks for confirmation before DeleteClickListener deletes the post. For
 * anyone else, index 0 sends feedback.
 */
package com.talletor.ipole.ui.userinfo

import android.content.Intent
import android.view.View
import android.widget.AdapterView
import com.talletor.ipole.R
import com.talletor.ipole.bean.Post
import com.talletor.ipole.bean.Tags
import com.talletor.ipole.ui.post.PubPostActivity
import com.talletor.ipole.utils.SelectDialog

internal class MenuItemListener(
    val itemClickListener: ItemClickListener,
    val position: Int,
) : SelectDialog.ItemSelectListener {
    /**
     * The parameter position is the menu index and shadows the row position field.
     */
    override fun onItemPicked(v: AdapterView<*>, view: View, position: Int, id: Long) {
        when (position) {
            0 -> {
                itemClickListener.activity.apply {
                    if (userId == mPresenter?.userId) {
                        val p = Post().apply {
                            this.id = item?.postId
                            headPictures = item?.picList
                            desc = item?.desc
                        }
                        val tags = item?.tags
                        val intent = Intent(getContext0(), PubPostActivity::class.java)
                        intent.putExtra("upDateFlag", 1)
                        intent.putExtra("postInfo", p)
                        // Tags are copied into an ArrayList so they can be put as a Serializable
                        // extra.
                        if (tags != null) {
                            val tArray = ArrayList<Tags>()
                            tArray.addAll(tags)
                            intent.putExtra("tags", tArray)
                        }
                        startActivity(intent)
                    } else {
                        feedBack()
                    }
                }
            }
            1 -> {
                itemClickListener.activity.apply {
                    val title: String = getString(R.string.prompt)
                    val message: String = getString(R.string.delete_confirmation)
                    showDialog(title, message, DeleteClickListener(this@MenuItemListener))
                }
            }
            else -> {}
        }
    }
}
