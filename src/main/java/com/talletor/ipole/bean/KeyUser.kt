/*
 * Every field of KeyUser is nullable with an empty or zero default, so it needs no constructor
 * arguments.
 */
package com.talletor.ipole.bean

data class KeyUser(
        var id: Int? = 0,
        var authorId: Int? = 0,
        var name: String? = "",
        var headPic: String? = "",
        var description: String? = ""
)
