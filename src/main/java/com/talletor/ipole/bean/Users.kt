/*
 * Holds a user's picture, id and name, with no Parcel support.
 */
package com.talletor.ipole.bean

data class Users(
    var headPic: String? = "",
    var userId: Int? = 0,
    var name:String? = ""
)
