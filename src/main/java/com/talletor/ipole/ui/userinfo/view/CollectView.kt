/*
 * View callbacks that receive a nullable CollectBody and a nullable delete result.
 */
package com.talletor.ipole.ui.userinfo.view

import com.talletor.ipole.base.BaseView
import com.talletor.ipole.bean.CollectBody

interface CollectView : BaseView{

    fun collection(body: CollectBody?)

    fun deleteCollect(data:Any?)
}
