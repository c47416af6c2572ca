package com.talletor.ipole.bean

/**
 * 收藏贴详情
 * */
data class CollectPostBean(
    var likeCount: Int? = 0,
    var unLikeCount: Int? = 0
)
