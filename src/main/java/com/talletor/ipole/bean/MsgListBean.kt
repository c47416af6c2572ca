/*
 * Holds one message entry. Every field except title is nullable and defaults to zero or an empty
 * string.
 */
package com.talletor.ipole.bean

data class MsgListBean(
    var msgId: Int? = 0,
    var content: String? = "",
    var created: Long? = 0L,
    var parentId: Int? = 0,
    var postHeadPic: String? = "",
    var postId: Int? = 0,
    var replyId: Int? = 0,
    var userHeadPic: String? = "",
    var userId: Int? = 0,
    var userName: String? = "",
    var time: Int? = 0,
    var title: String = ""
)
