/*
 * Holds a tag's id, name and user id; every field is nullable and defaulted.
 */
package com.talletor.ipole.bean

data class Tag(
    var tagId: Int? = 0,
    var name: String? = "",
    var userId: Int? = 0
)
