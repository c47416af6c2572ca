/*
 * Holds one comment record with the same kind of fields as PostReply, plus postId, parentId and
 * both state and status.
 */
package com.talletor.ipole.bean

/**
 * Equality, hashCode and copy cover all fifteen properties; defaults are zero, false or empty,
 * except ats, which is null.
 */
data class PostReplyComment(
    var anonym: Boolean? = false,
    var content: String? = "",
    var created: Long? = 0L,
    var headPic: String? = "",
    var id: Int? = 0,
    var likeCount: Int? = 0,
    var userName: String? = "",
    var postId: Int? = 0,
    var starLevel: Int? = 0,
    var state: Int? = 0,
    var status: Int? = 0,
    var unLikeCount: Int? = 0,
    var userId: Int? = 0,
    var ats: List<Ats>? = null,
    var parentId: Int? = 0
)
