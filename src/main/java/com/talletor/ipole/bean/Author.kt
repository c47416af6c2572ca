/*
 * Mutable data class of user profile fields; every field is nullable and defaults to an empty
 * string or zero.
 */
package com.talletor.ipole.bean

data class Author(
        var address: String? = "",
        var categoryCodes: String? = "",
        var created: Long? = 0,
        var headPic: String? = "",
        var id: Int? = 0,
        var mobile: String? = "",
        var name: String? = "",
        var sex: Int? = 0,
        var userId: Int? = 0,
        var username: String? = ""
)
