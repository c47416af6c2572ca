/*
 * Holds one post's detail as mutable, nullable properties; the counts and state default to 0 and
 * the list fields default to null.
 */
package com.talletor.ipole.bean

/**
 * postReplyList is the only property without a default, so every caller must pass it, even as
 * null.
 */
data class PostDetailBean(
        var ats: List<Ats>? = null,
        var tags: List<Tags>? = null,
        var collectCount: Int? = 0,
        var commentCount: Int? = 0,
        var isCollected: Int? = 0,
        var isFollowed: Int? = 0,
        var likeCount: Int? = 0,
        var post: Post? = Post(),
        var postReplyList: List<PostReply?>?,
        var shareCount: Int? = 0,
        var state: Int? = 0,
        var unLikeCount: Int? = 0,
        var users: List<Users>? = null
)
