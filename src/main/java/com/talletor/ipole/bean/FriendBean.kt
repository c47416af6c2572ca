/*
 * Holds one post record as mutable nullable fields covering counts, like state, text, author
 * details, pictures, tags and ats.
 */
package com.talletor.ipole.bean

/**
 * picList and tags have no default, so every constructor call must pass them, even as null; the
 * other fields default to zero, false, an empty string or null.
 */
data class FriendBean(
    var collected: Boolean? = false,
    var replyCount: Int?=0,
    var desc: String?="",
    var likeCount: Int?=0,
    var unLikeCount: Int?=0,
    var picList: List<HeadPicture>?,
    var postId: Int?=0,
    var goodsId: Int?=0,
    var tags: List<Tags>?,
    var updated: Long?=0,
    var userHeadPic: String?="",
    var userId: Int?=0,
    var userName: String?="",
    var friendName: String?="",
    var liked:Boolean?=false,
    var unLiked:Boolean?=false,
    var ats:List<Ats>?=null
)
