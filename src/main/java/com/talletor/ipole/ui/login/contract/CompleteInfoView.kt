/*
 * View callbacks for info completion: a completion signal and a list of loaded tags that may be
 * null.
 */
package com.talletor.ipole.ui.login.contract

import com.talletor.ipole.base.BaseView
import com.talletor.ipole.bean.Tags

interface CompleteInfoView:BaseView {
    fun completeInfo()

    fun listTags(tags:List<Tags>?)
}
