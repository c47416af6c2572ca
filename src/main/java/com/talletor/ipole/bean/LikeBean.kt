/*
 * Holds two nullable counters, likeCount and unLikeCount, both defaulting to zero.
 */
package com.talletor.ipole.bean

data class LikeBean(
        var likeCount: Int? = 0,
        var unLikeCount: Int? = 0
)
