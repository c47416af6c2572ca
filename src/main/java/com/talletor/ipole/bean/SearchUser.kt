package com.talletor.ipole.bean

/**
 * 搜索用户
 */
data class SearchUser(
    var address: String? = "",
    var birthday: Long? = 0,
    var description: String? = "",
    var email: String? = "",
    var headPic: String? = "",
    var id: Int? = 0,
    var mobile: String? = "",
    var name: String? = "",
    var password: String? = "",
    var sex: Int? = 0,
    var status: Int? = 0,
    var token: String? = ""
)
