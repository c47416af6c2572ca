package com.talletor.ipole.bean

/**
 * Every field is nullable despite its default, so readers must still handle null.
 */
data class Fashion(
    var fansNum: Int? = 0,//粉丝数量
    var id: Int? = 0,//	达人社区id
    var isFollow: Int? = 0,//	是否关注
    var name: String? = "",//	达人社区名称
    var postVos: List<FashionPost>? = emptyList(),//详情预览
    var type: Int? = 0,//	达人社区类型
    var userId: Int? = 0,//	创建人 id
    var headPic: String? = "",
    var postNum: Int? = 0,
)
