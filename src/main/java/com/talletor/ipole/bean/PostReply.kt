/*
 * Holds one reply record with its author fields, content, counts and state, each one mutable and
 * nullable.
 */
package com.talletor.ipole.bean

/**
 * Every parameter has a default, so a no-argument constructor also exists; ats alone starts as
 * null, not an empty value.
 */
data class PostReply(
    var ats: List<Ats>? = null,
    var anonym: Boolean? = false,
    var content: String? = "",
    var created: Long? = 0L,
    var id: Int? = 0,
    var likeCount: Int? = 0,
    var replyCount: Int? = 0,
    var starLevel: Int? = 0,
    var state: Int? = 0,
    var unLikeCount: Int? = 0,
    var userHeadPic: String? = "",
    var userId: Int? = 0,
    var userName: String? = ""
)
