package com.talletor.ipole.bean

/**
 * Only created and isOpen are non-nullable, defaulting to 0 and false; replys is a mutable
 * ArrayList, unlike the read-only ats list.
 */
data class ReplyVos(
        var anonym: Boolean? = false,//是否匿名
        var ats: List<Ats>? = listOf(),//@他人的列表
        var content: String? = "",//内容
        var created: Long = 0,//发布时间
        var headPic: String? = "",//用户头像
        var id: Int? = 0,//评论id
        var likeCount: Int? = 0,//点赞数量
        var parentId: Int? = 0,//回复评论或者其他回复的父id
        var postId: Int? = 0,//文章id
        var replyCount: Int? = 0,//评论数
        var replys: ArrayList<PostReplyComment>? = ArrayList(),//回复
        var state: Int? = 0,//状态
        var unLikeCount: Int? = 0,//倒赞数量
        var userId: Int? = 0,//用户id
        var userName: String? = "",//用户名
        var isOpen: Boolean = false
)
