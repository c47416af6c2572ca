/*
 * Holds one customer comment on a goods item, with its star rating, like, unlike and reply counts
 * and the commenter's details; every field is nullable but defaulted.
 */
package com.talletor.ipole.bean

data class GoodsComment(
        var id: Int? = 0,
        var anonym: Boolean? = false,//为true表示匿名
        var content: String? = "",
        var created: Long? = 0,
        var likeCount: Int? = 0,
        var replyCount: Int? = 0,
        var starLevel: Int? = 0,
        var unLikeCount: Int? = 0,
        //用户信息
        var userHeadPic: String? = "",
        var userId: Int? = 0,
        var userName: String? = "",
        var state: Int? = 0
)
