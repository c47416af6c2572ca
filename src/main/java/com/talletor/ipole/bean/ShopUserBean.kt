package com.talletor.ipole.bean

/**
 * 店铺用户信息
 */
data class ShopUserBean(
    var tags:List<Tags>?,
    var desc: String? = "",
    var fansNum: Int? = 0,
    var followNum: Int? = 0,
    var hasFollowed: Boolean? = false,
    var headPic: String? = "",
    var id: Int? = 0,
    var name: String? = "",
    var postNum: Int? = 0,
    var url: String? = "",
    var userId: Int? = 0,
    var newPost: Boolean? = false
)
