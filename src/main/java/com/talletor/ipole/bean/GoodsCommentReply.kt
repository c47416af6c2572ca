/*
 * Holds one reply on a goods item with the replier's name and head picture, its own counts and
 * star level, and two separate codes, state and status.
 */
package com.talletor.ipole.bean

data class GoodsCommentReply(
        var anonym: Boolean? = false,
        var content: String? = "",
        var created: Long? = 0L,
        var goodsId: Int? = 0,
        var head_pic: String? = "",
        var id: Int? = 0,
        var likeCount: Int? = 0,
        var name: String? = "",
        var starLevel: Int? = 0,
        var state: Int? = 0,
        var status: Int? = 0,
        var unLikeCount: Int? = 0,
        var userId: Int? = 0

)
