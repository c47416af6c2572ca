/*
 * Holds a user's id, name, picture and description; only hasFollowed lacks a default, so callers
 * must pass it.
 */
package com.talletor.ipole.bean

data class FanBean(
    var hasFollowed: Boolean?,
    var headPic: String? = "",
    var id: Int? = 0,
    var name: String? = "",
    var desc: String? = ""
)
