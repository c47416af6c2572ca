/*
 * Carries one recommended user's profile, post count and follow state; each nullable property
 * defaults to zero, empty text or false.
 */
package com.talletor.ipole.bean

data class RecommendUser(
        //用户id
        var userId: Int? = 0,
        //用户id
        var authorId: Int? = 0,
        //用户名
        var userName: String? = "",
        //用户简述
        var desc: String? = "",
        //用户头像
        var headPic: String? = "",
        //用户的动态发布数量
        var num: Int? = 0,
        //用户是否已关注
        var hasFollowed: Boolean? = false
)
