/*
 * Plain data holder for a post comment, whose nullable fields default to false, empty or zero.
 */
package com.talletor.ipole.bean

data class PostAddComment(
    var anonym: Boolean? = false,
    var content: String? = "",
    var postId: Int? = 0,
    var id: Int? = 0,
    var parentId: Int? = 0,
    var starLevel: Int? = 0,
    var status: Int? = 0,
    var userId: Int? = 0,
    var commentNum: Int? = 0
)
