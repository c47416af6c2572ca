/*
 * Describes one popular item with author, counts, pictures and tags. Most fields default to zero,
 * false or empty.
 */
package com.talletor.ipole.bean

data class PopularBean(
    var authorHeadPic: String? = "",
    var authorId: Int? = 0,
    var authorName: String? = "",
    var collected: Boolean? = false,
    var commentCount: Int? = 0,
    var contentPics: String? = "",
    var desc: String? = "",
    var headPictures: List<HeadPicture>?,
    var id: Int? = 0,
    var likeCount: Int? = 0,
    var tags: List<Tags>?
)
