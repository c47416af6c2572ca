/*
 * Carries one product's detail data: the goods record, its comment list and the engagement
 * counters with their flags.
 */
package com.talletor.ipole.bean

/**
 * Only goods and goodsCommentList lack defaults, so every construction must pass them, even if
 * null.
 */
data class ProdDetailBean(
    var collectCount: Int? = 0,
    var commentCount: Int? = 0,
    var goods: Goods?,
    var goodsCommentList: List<GoodsComment>?,
    var isCollected: Int? = 0,
    var likeCount: Int? = 0,
    var shareCount: Int? = 0,
    var unLikeCount: Int? = 0,
    var isFollowed: Int? = 0,
    var state: Int? = 0,
)
