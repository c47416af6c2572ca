/*
 * Records an op string from a user on a target id and type, with two pictures and a created Long;
 * all fields are nullable with empty or zero defaults.
 */
package com.talletor.ipole.bean

data class LikeMeBean(
        var op: String? = "",
        var postHeadPic: String? = "",
        var targetId: Int? = 0,
        var targetType: String? = "",
        var userHeadPic: String? = "",
        var userId: Int? = 0,
        var userName: String? = "",
        var created: Long? = 0L
)
