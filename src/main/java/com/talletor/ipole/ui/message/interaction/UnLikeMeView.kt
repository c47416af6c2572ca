/*
 * Declares the unLikeMe callback, which receives a nullable list of MsgListBean messages.
 */
package com.talletor.ipole.ui.message.interaction

import com.talletor.ipole.base.BaseView
import com.talletor.ipole.bean.MsgListBean

interface UnLikeMeView : BaseView {

    fun unLikeMe(list: List<MsgListBean>?)

}
