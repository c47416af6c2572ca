package com.talletor.ipole.bean

/**
 * 首页关注、推荐
 */

data class HomeUserBean(
    var follow: List<HomeUserListBean>? = emptyList(),//关注
    var recommend: List<HomeUserListBean>? = emptyList(),//推荐
    var logged: Int? = 0, //1 登录用户， 0 未登录用户
)
