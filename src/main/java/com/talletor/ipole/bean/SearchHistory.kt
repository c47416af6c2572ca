/*
 * Holds one record of mutable fields, each defaulting to zero or an empty string, so an instance
 * can be built with no arguments.
 */
package com.talletor.ipole.bean

/**
 * deleteBtn, dataType and isTop are the only non-nullable fields.
 */
data class SearchHistory(
    var id: Int? = 0,
    var targetId: Int? = 0,
    var targetName: String? = "",
    var targetType: String? = "",
    var keyword: String? = "",
    var userId: Int? = 0,
    var authorId: Int? = 0,
    var headPic: String? = "",
    var postNum:Int?=0,
    var desc: String? = "",
    var goodsId:Int? = 0,
    var deleteBtn:Int=0,
    var dataType:Int=0,
    var isTop:Int=0,
    var title:String?="",
    var userName:String?="",
)
