/*
 * Turns a keyword callback from the reply text into a click on that holder's avatar, ignoring the
 * keyword.
 */
package com.talletor.ipole.widget

import com.talletor.ipole.listener.KeyWordListener

/**
 * Description: 头像点击函数式处理
 */
class AvatarClickListener(val holder: CommentPostReplyView2.ReplyViewHolder) : KeyWordListener<String> {

    override fun accept(data: String) {
        //触发头像点击
        holder.avatar.callOnClick()
    }
}
