/*
 * Holds a comment's text, star level, anonymity flag and related ids; every field is nullable and
 * defaults to false, empty or zero.
 */
package com.talletor.ipole.bean

data class AddCommentBean(
        // 是否匿名
        var anonym: Boolean? = false,
        // 评论内容
        var content: String? = "",
        // 商品id
        var goodsId: Int? = 0,
        // 评论id
        var id: Int? = 0,
        // 评论给那一楼
        var parentId: Int? = 0,
        // 星级
        var starLevel: Int? = 0,
        var status : Int? = 0,
        // 用户id
        var userId: Int? = 0)
