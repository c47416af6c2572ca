package com.talletor.ipole.bean

/**
 * hasFollowed has no default and must be passed explicitly, unlike every other field.
 */
data class FollowBean(
    var hasFollowed: Boolean?,//是否已关注
    var headPic: String? = "",//头图
    var id: Int? = 0,//id
    var name: String? = "", //名称
    var desc: String? = "", //描述语
    var postNum: Int? = 0, //帖子数
)
