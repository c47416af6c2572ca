/*
 * Declares the callbacks through which a shop author screen receives the author's details, a
 * recommended author list and that author's selected products, each possibly null.
 */
package com.talletor.ipole.ui.shop.author

import com.talletor.ipole.base.BaseView
import com.talletor.ipole.bean.ByAuthorBean
import com.talletor.ipole.bean.ShopProdBean
import com.talletor.ipole.bean.ShopUserBean

interface ShopAuthorView: BaseView {

    /**
     * 达人信息
     */
    fun author(user: ShopUserBean?)

    /**
     * 推荐达人列表
     */
    fun authorList(list: List<ByAuthorBean>?)

    /**
     * 达人精选商品
     */
    fun goodsAuthor(list: List<ShopProdBean>?)
}
