package com.talletor.ipole.bean

/**
 * The signed-in user as user/login and user/validateCodeRegister return it, and the users that
 * user/getUserByName finds. id 0 means no user.
 */
data class UserInfo(
        var id: Int = 0,
        var name: String? = "",
        var headPic: String? = "",
        var token: String? = "",
        var mobile: String? = "",
        var password: String? = "",
        var amount: Double? = 0.0
)
