/*
 * Holds a recommended post's id, its user id and head picture string.
 */
package com.talletor.ipole.bean

/**
 * Fields start at 0 or an empty string but still accept null.
 */
data class RecommendPostBean(
        var headPics: String? = "",
        var postId: Int? = 0,
        var userId: Int? = 0
)
