/*
 * Finds and keeps the child views of one comment row by id, including the comment and feedback
 * boxes, the reply-count label and the divider. CommentView can then rebind a reused row without
 * repeating the lookups.
 */
package com.talletor.ipole.widget

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.talletor.ipole.R

class CommentViewHolder(convertView: View) {
    val avatar: PrettyImageView = convertView.findViewById(R.id.pivUser)
    val userName: TextView = convertView.findViewById(R.id.tvUserName)
    val createTime: TextView = convertView.findViewById(R.id.tvCreateTime)
    val content: TextView = convertView.findViewById(R.id.tvContent)
    val likeBox: CheckBox = convertView.findViewById(R.id.cbLike)
    val dislikeBox: CheckBox = convertView.findViewById(R.id.cbDisLike)
    val commentBox: CheckBox = convertView.findViewById(R.id.cbComment)
    val feedbackBox: CheckBox = convertView.findViewById(R.id.cbFeedback)
    val repliesNum: TextView = convertView.findViewById(R.id.tvRepliesNum)
    /**
     * CommentView hides this view on the last row and shows it on every other row.
     */
    val divider: View = convertView.findViewById<View>(R.id.vLine)
}
