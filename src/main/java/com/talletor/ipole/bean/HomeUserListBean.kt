/*
 * Holds one user entry of the follow or recommend lists; omitted fields default to zero, empty
 * text or false.
 */
package com.talletor.ipole.bean

data class HomeUserListBean(
    var desc: String? = "",
    var headPic: String? = "",
    var userId: Int? = 0,
    var authorId: Int? = 0,
    var userName: String? = "",
    var num: Int? = 0,
    var newPost: Boolean? = false,//是否有更新
    var hasFollowed: Boolean? = false//false:未关注，true：已关注
)
