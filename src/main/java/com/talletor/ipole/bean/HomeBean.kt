package com.talletor.ipole.bean

/**
 * 首页组合
 */

data class HomeBean(
    var authorId: Int? = 0,
    var goodsId: Int? = 0,
    var postId: Int? = 0,
    var userId: Int? = 0,
    var userName: String? = "",
    var commonFriends: Int? = 0, //共同朋友
    var isFollowCount: Int? = 0,  //被关注人数
    var headPic: String? = "",  //用户头像
    var userheadPic: String? = "",  //用户头像
    var title: String? = "",
    var desc: String? = "",
    var flagItem: Int = 0,
    var likeCount: Int? = 0,  //喜欢
    var state: Int? = 0
)
