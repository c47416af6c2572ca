/*
 * Holds a user's id, name and picture next to an availableNum count, each nullable and defaulting
 * to empty or zero.
 */
package com.talletor.ipole.bean

data class LeaderBoardBean(
        var headPic: String? = "",
        var availableNum: Int? = 0,
        var userName: String? = "",
        var userId: Int? = 0
)
