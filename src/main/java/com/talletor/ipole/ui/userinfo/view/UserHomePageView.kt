/*
 * Single view callback that receives a nullable UserInfoBean for display.
 */
package com.talletor.ipole.ui.userinfo.view

import com.talletor.ipole.base.BaseView
import com.talletor.ipole.bean.UserInfoBean

interface UserHomePageView :BaseView{

    fun userHomePage(info:UserInfoBean?)
}
