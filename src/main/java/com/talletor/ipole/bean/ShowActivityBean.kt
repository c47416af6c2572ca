package com.talletor.ipole.bean

/**
 * 秀自拍活动
 */
data class ShowActivityBean (
    var endTime: Long? = 0,
    var endTimes: String? = "",
    var id: Int? = 0,
    var remark: String? = "",
    var startTime: Long? = 0,
    var startTimes: String? = "",
    var status: Int? = 0,
    var theme: String? = ""
)
