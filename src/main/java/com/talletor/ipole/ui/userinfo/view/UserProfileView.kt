/*
 * View callbacks that receive a nullable UserInfoBean, a nullable list of ByAuthorBean and a
 * nullable list of ShopProdBean.
 */
package com.talletor.ipole.ui.userinfo.view

import com.talletor.ipole.base.BaseView
import com.talletor.ipole.bean.ByAuthorBean
import com.talletor.ipole.bean.ShopProdBean
import com.talletor.ipole.bean.UserInfoBean

interface UserProfileView : BaseView {


    fun userHomePage(info:UserInfoBean?)

    fun authorList( list: List<ByAuthorBean>?)

    fun goodsAuthor( list: List<ShopProdBean>?)

}
