package com.talletor.ipole.bean

/**
 * 搜索标签
 */
data class SearchTag(
    var headPic: String? = "",
    var id: Int? = 0,
    var name: String? = "",
    var type: Int? = 0,
    var userId: Int? = 0
)
