package com.talletor.ipole.bean

/**
 * user/updateUser answer: the stored user after the edit.
 */
data class UpdateUser(
        var userId: Int? = 0,
        var headPic: String? = "",
        var name: String? = ""
)
