/*
 * Holds the avatar, name, time, content and the like, dislike and more boxes of one reply row. The
 * views are looked up once by id, so CommentReplyView can rebind them cheaply.
 */
package com.talletor.ipole.widget

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.talletor.ipole.R

class CommentReplyViewHolder(convertView: View) {
    val avatar: PrettyImageView =
        convertView.findViewById(R.id.pivUser)
    val userName: TextView =
        convertView.findViewById(R.id.tvUserName)
    val createTime: TextView =
        convertView.findViewById(R.id.tvCreateTime)
    val content: TextView =
        convertView.findViewById(R.id.tvContent)
    val likeBox: CheckBox =
        convertView.findViewById(R.id.cbLike)
    val dislikeBox: CheckBox =
        convertView.findViewById(R.id.cbDisLike)
    val moreBox: CheckBox =
        convertView.findViewById(R.id.cbMore)
}
