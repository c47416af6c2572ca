/*
 * Holds one goods record as mutable nullable fields, with equals, hashCode, copy and toString
 * generated from them by the data class.
 */
package com.talletor.ipole.bean

/**
 * author and headPictures have no default and must be passed, possibly as null; the other fields
 * start at zero, 0.0 or an empty string.
 */
data class Goods(
    var author: Author?,
    var authorId: Int? = 0,
    var availStock: Int? = 0,
    var categoryId: Int? = 0,
    var contentPic: String? = "",
    var contentPics: String? = "",
    var created: Long? = 0,
    var desc: String? = "",
    var headPictures: List<HeadPicture>?,
    var id: Int? = 0,
    var lockStock: Int? = 0,
    var outerId: String? = "",
    var price: Double? = 0.0,
    var status: Int? = 0,
    var title: String? = "",
    var updated: Long? = 0,
    var weight: Int?=0
)
