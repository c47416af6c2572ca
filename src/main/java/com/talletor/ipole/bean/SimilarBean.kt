package com.talletor.ipole.bean

/**
 * 相似图片
 */
data class SimilarBean(
    var authorId: Int? = 0,
    var headPics: String? = "",
    var id: Int? = 0
)
