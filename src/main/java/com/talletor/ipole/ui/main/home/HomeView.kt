/*
 * Declares the callbacks a home screen receives: the user's home data, with a refresh flag, and a
 * list of product items.
 */
package com.talletor.ipole.ui.main.home

import com.talletor.ipole.base.BaseView
import com.talletor.ipole.bean.HomeBean
import com.talletor.ipole.bean.HomeUserBean

interface HomeView : BaseView {

    fun userHome(userBean: HomeUserBean?, isRefresh: Boolean)

    fun homeProd(beans: List<HomeBean>?)

}
