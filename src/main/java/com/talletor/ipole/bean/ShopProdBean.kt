package com.talletor.ipole.bean

/**
 * 商品
 */
data class ShopProdBean(
    var desc: String? = "",
    var goodsId: Int? = 0,
    var headPic: String? = "",
    var price: Double? = 0.00,
    var tags: List<Tags>?,
    var title: String? = ""
)
