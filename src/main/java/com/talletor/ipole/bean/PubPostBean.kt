/*
 * Holds the fields sent when publishing a post: text, picture string, tag and at ids, status and
 * user id.
 */
package com.talletor.ipole.bean

/**
 * Both list fields default to null rather than to empty lists.
 */
data class PubPostBean(
        var atIds: List<Int>? = null,
        var desc: String? = "",
        var headPics: String? = "",
        var postId: Int? = 0,
        var status: Int? = 0,
        var tagIds: List<Int>? = null,
        var userId: Int? = 0
)
