/*
 * Handles the per-post menu opened from ItemClickListener, working on the post held in
 * activity.item. Position 0 means edit for the owner and feedback for others, matching the list
 * built there. Position 1 asks for delete confirmation through DeletePostClickListener.
 */
package com.talletor.ipole.ui.shop

import android.content.Intent
import android.view.View
import android.widget.AdapterView
import com.talletor.ipole.R
import com.talletor.ipole.bean.Post
import com.talletor.ipole.ui.post.PubPostActivity
import com.talletor.ipole.utils.SelectDialog.ItemSelectListener

class ItemMenuListener(val itemClick: ItemClickListener, val position: Int) :
    ItemSelectListener  {

        override fun onItemPicked(parent: AdapterView<*>, view: View, ps: Int, id: Long) {
            when (ps) {
                0 -> {
                    val userId = itemClick.activity.userId
                    val userIdx= itemClick.activity.mPresenter?.userId
                    // The owner check is repeated because position 0 carries a different entry for
                    // owners and visitors.
                    if (userId == userIdx) {
                        val post = Post()
                        post.id = itemClick.activity.item?.postId
                        post.headPictures = itemClick.activity.item?.picList
                        post.desc = itemClick.activity.item?.desc
                        val hashTags = itemClick.activity.item?.tags
                        val intent = Intent(itemClick.activity.getContext0(), PubPostActivity::class.java)
                        // PubPostActivity receives upDateFlag 1 together with a Post carrying id,
                        // pictures and description; tags go in as a separate ArrayList copy, and
                        // only when present.
                        intent.putExtra("upDateFlag", 1)
                        intent.putExtra("postInfo", post)
                        if (hashTags != null) {
                            intent.putExtra("tags", ArrayList(hashTags))
                        }
                        itemClick.activity.startActivity(intent)
                    } else {
                        itemClick.activity.feedBack()
                    }
                }
                1 -> {
                    val title = itemClick.activity.getString(R.string.prompt)
                    val content = itemClick.activity.getString(R.string.delete_confirmation)
                    // DeletePostClickListener keeps this listener so it can reach the activity and
                    // the row position used after deletion.
                    itemClick.activity.showDialog(title, content, DeletePostClickListener(this))
                }
            }
        }


}
