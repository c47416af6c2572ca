/*
 * Holds one recommendation entry: its id, author id and head picture string.
 */
package com.talletor.ipole.bean

/**
 * Each field is nullable but starts at 0 or an empty string.
 */
data class RecommendBean(
    var authorId: Int? = 0,
    var headPics: String? = "",
    var id: Int? = 0
)
