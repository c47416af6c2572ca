/*
 * Declares a single callback that delivers recommended users to the screen.
 */
package com.talletor.ipole.ui.main.home

import com.talletor.ipole.base.BaseView
import com.talletor.ipole.bean.RecommendUser

interface RecommendUserView : BaseView {
    fun recommendUser(users: List<RecommendUser>?)
}
