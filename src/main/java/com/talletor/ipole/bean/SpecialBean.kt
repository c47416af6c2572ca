package com.talletor.ipole.bean

/**
 * 专题活动
 */
data class SpecialBean(
    var endTime: Long? = 0,
    var id: Int? = 0,
    var path: String? = "",
    var picPath: String? = "",
    var sort: Int? = 0,
    var startTime: Long? = 0,
    var theme: String? = "",
    var tip: String? = ""
)
