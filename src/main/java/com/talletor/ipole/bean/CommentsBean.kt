/*
 * Holds one comment with its author name and head_pic, counts, star level and a list of
 * GoodsCommentReply entries.
 */
package com.talletor.ipole.bean

import java.util.ArrayList

/**
 * Every parameter except goodsCommentReplyList has a default, so callers must always pass that
 * list, even as null.
 */
data class CommentsBean(
    var anonym: Boolean? = false,
    var content: String? = "",
    var created:Long? = 0,
    var name: String? = "",
    var goodsCommentReplyList: ArrayList<GoodsCommentReply>?,
    var goodsId: Int? = 0,
    var id: Int? = 0,
    var likeCount: Int? = 0,
    var replyCount: Int? = 0,
    var starLevel: Int? = 0,
    var state: Int? = 0,
    var status: Int? = 0,
    var unLikeCount: Int? = 0,
    var head_pic: String? = "",
    var userId: Int? = 0,
    var isOpen:Boolean=false
)
