/*
 * Holds one comment on a post, with its author, text, counts, nested replies and mentions.
 */
package com.talletor.ipole.bean

/**
 * Every field except isOpen is nullable and has a default, so a missing value still yields an
 * instance.
 */
data class CommentsPostBean(
    var anonym: Boolean? = false,
    var content: String? = "",
    var created: Long? = 0,
    var userName: String? = "",
    var replys: ArrayList<PostReplyComment>? = null,
    var postId: Int? = 0,
    var id: Int? = 0,
    var headPic: String? = "",
    var likeCount: Int? = 0,
    var replyCount: Int? = 0,
    var starLevel: Int? = 0,
    var state: Int? = 0,
    var status: Int? = 0,
    var unLikeCount: Int? = 0,
    var userId: Int? = 0,
    var isOpen: Boolean = false,
    var ats: List<Ats>? = null
)
