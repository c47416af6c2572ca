package com.talletor.ipole.bean

/**
 * 保存用户信息
 */
data class UserInfoRequest(
    var address: String? = "",
    var birthday: Long = 0,
    var email: String? = "",
    var headPic: String? = "",
    var mobile: String? = "",
    var name: String? = "",
    var password: String? = "",
    var sex: Int = 2
)
