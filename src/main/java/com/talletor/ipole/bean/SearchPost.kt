/*
 * Holds one post's fields as a mutable data class; every property is nullable and defaults to
 * zero, false, empty string or an empty list.
 */
package com.talletor.ipole.bean

/**
 * updated is the only Long; equality and copy cover all fourteen properties.
 */
data class SearchPost(
    var commentCount: Int? = 0,
    var desc: String? = "",
    var headPic: String? = "",
    var id: Int? = 0,
    var likeCount: Int? = 0,
    var morePic: Boolean? = false,
    var tags: List<Tag>? = listOf(),
    var updated: Long? = 0,
    var userId: Int? = 0,
    var userName: String? = "",
    var userheadPic: String? = "",
    var liked: Boolean? = false,
    var width: Int? = 0,
    var height: Int? = 0
)
