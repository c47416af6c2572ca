/*
 * Wraps one Tag, defaulting to an empty Tag(), with counts and a tags list that defaults to null.
 */
package com.talletor.ipole.bean

data class TagInfoBean(
    var fansNum: Int? = 0,
    var headPic: String? = "",
    var postNum: Int? = 0,
    var tag: Tag? = Tag(),
    var tags: List<Tag>? = null,
    var isFollow: Int? = 0
)
