package com.talletor.ipole.bean

/**
 * 相似帖子
 */
data class SimilarPostBean (
    var headPics: String? = "",
    var postId: Int? = 0,
    var userId: Int? = 0
)
