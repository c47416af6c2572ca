package com.talletor.ipole.bean

/**
 * 评论
 * */
data class CommentBean(
    var anonym: Boolean? = false,
    var content: String? = "",
    var created: Long? = 0,
    var starLevel: Int?=0,
    var userId: Int?=0
)
