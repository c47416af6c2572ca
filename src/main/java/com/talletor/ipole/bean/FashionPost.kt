package com.talletor.ipole.bean

/**
 * Every field may be null, including morePic despite its false default.
 */
data class FashionPost(

    var goodsId: Int? = 0,//	    商品id
    var headPics: String? = "",//头图
    var id: Int? = 0,//主键id
    var morePic: Boolean? = false,//是否多张图片

)
