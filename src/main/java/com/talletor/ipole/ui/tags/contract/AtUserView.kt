package com.talletor.ipole.ui.tags.contract

import com.talletor.ipole.base.BaseView
import com.talletor.ipole.bean.AtUserBean

/**
 * Receives the users that can be mentioned; the list is never null.
 */
interface AtUserView : BaseView {
    fun atUser(data: List<AtUserBean>)
}
