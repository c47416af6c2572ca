/*
 * Holds a tag's picture, id, postNum, name, type and userId; every field is nullable and defaults
 * to empty or zero, so a KeyTags can be built with no arguments.
 */
package com.talletor.ipole.bean

data class KeyTags(
        var headPic: String? = "",
        var id: Int? = 0,
        var postNum: Int? = 0,
        var name: String? = "",
        var type: Int? = 0,
        var userId: Int? = 0
)
