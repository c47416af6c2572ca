/*
 * Post entry with ids, a single headPics string and morePic, which defaults to false; every field
 * is nullable.
 */
package com.talletor.ipole.bean

data class TagPostBean(
    var goodsId: Int? = 0,
    var headPics: String? = "",
    var id: Int? = 0,
    var userId: Int? = 0,
    var morePic: Boolean? = false
)
