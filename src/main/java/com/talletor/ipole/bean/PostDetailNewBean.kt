/*
 * Holds the same post-detail fields as PostDetailBean, but replies are ReplyVos, users are User,
 * and every list defaults to empty rather than null.
 */
package com.talletor.ipole.bean

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor on the JVM.
 */
data class PostDetailNewBean(
        var ats: List<Ats>? = listOf(),
        var collectCount: Int? = 0,
        var commentCount: Int? = 0,
        var isCollected: Int? = 0,
        var isFollowed: Int? = 0,
        var likeCount: Int? = 0,
        var post: Post? = Post(),
        var replyListVos: List<ReplyVos>? = listOf(),
        var shareCount: Int? = 0,
        var state: Int? = 0,
        var tags: List<Tags>? = listOf(),
        var unLikeCount: Int? = 0,
        var users: List<User>? = listOf()
)
