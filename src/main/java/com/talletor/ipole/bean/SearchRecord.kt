package com.talletor.ipole.bean

/**
 * 搜索记录
 */

data class SearchRecord(
    var created: Long? = 0,
    var desc: String? = "",
    var headPic: String? = "",
    var id: Int? = 0,
    var keyword: String? = "",
    var postNum: Int? = 0,
    var targetId: Int? = 0,
    var targetName: String? = "",
    var targetType: String? = "",
    var userName: String? = ""
)
