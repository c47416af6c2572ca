/*
 * A user entry whose selected flag has no default, so every constructor call must pass it.
 */
package com.talletor.ipole.bean

data class BlackListUserBean(
    var headPic: String? = "",
    var userId: Int? = 0,
    var userName: String? = "",
    var selected: Boolean
)
